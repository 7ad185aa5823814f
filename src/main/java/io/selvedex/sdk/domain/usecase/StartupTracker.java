package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.domain.DataStore;

/**
 * Start-up work that needs the network state: watching for Wi-Fi.
 */
public final class StartupTracker {
    private final DataStore repository;

    public StartupTracker(DataStore repository) {
        this.repository = repository;
    }

    /**
     * Only registers the Wi-Fi callback; nothing else happens here.
     */
    public final void track() {
        repository.registerWifiCallback();
    }
}
