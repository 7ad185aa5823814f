package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.domain.model.EventData;

/**
 * Applies a user-property change and tells whether it changed anything.
 */
public final class EventFilter {
    private final DataStore repository;

    public EventFilter(DataStore repository) {
        this.repository = repository;
    }

    /**
     * Returns checkTrigger's result as is, a Boolean object rather than a primitive.
     */
    public final Boolean filter(EventData event) {
        return repository.checkTrigger(event);
    }
}
