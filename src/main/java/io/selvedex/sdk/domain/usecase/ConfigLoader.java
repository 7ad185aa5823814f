package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;

/**
 * Loads the app config: {@code repository.requestAppConfig()}.
 */
public final class ConfigLoader {
    /**
     * Public: callers use the repository directly, as this class adds nothing.
     */
    public final DataStore repository;

    public ConfigLoader(DataStore repository) {
        this.repository = repository;
    }
}
