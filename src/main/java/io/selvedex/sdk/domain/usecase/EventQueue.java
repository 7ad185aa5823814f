package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;

/**
 * Sends the queued events: {@code repository.pauseSession()}.
 */
public final class EventQueue {
    /**
     * Public: callers use the repository directly, as this class adds nothing.
     */
    public final DataStore repository;

    public EventQueue(DataStore repository) {
        this.repository = repository;
    }
}
