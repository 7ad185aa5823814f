package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.domain.DataStore;

/**
 * Asks the server to initialize or restart the SDK, and starts it again here.
 */
public final class SdkRestarter {
    private final DataStore repository;
    private final Callback<Void> callback;

    /**
     * The same callback is given to every restart call made through this instance.
     */
    public SdkRestarter(DataStore repository, Callback<Void> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    public final void restart(String appKey) {
        repository.restartSdk(appKey, callback);
    }
}
