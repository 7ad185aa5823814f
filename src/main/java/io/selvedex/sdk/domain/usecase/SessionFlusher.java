package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;

/**
 * Starts the session and sends what is queued: {@code repository.startSession()}.
 */
public final class SessionFlusher {
    /**
     * Public: callers use the repository directly, as this class adds nothing.
     */
    public final DataStore repository;

    public SessionFlusher(DataStore repository) {
        this.repository = repository;
    }
}
