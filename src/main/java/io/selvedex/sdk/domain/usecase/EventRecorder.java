/*
 * Records one event by passing its parameters straight to the DataStore's logEvent. The recorder
 * keeps no state beyond the store it was given.
 */
package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.domain.model.EventParams;

/**
 * Logs one event.
 */
public final class EventRecorder {
    private final DataStore repository;

    public EventRecorder(DataStore repository) {
        this.repository = repository;
    }

    public final void record(EventParams eventParams) {
        repository.logEvent(eventParams);
    }
}
