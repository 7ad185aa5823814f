package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;

/**
 * Logs paged JSON data: {@code repository.logEvents(name, values)}.
 */
public final class JsonSender {
    /**
     * Public: callers use the repository directly, as this class adds nothing.
     */
    public final DataStore repository;

    public JsonSender(DataStore repository) {
        this.repository = repository;
    }
}
