package io.selvedex.sdk.domain.usecase;

import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.domain.DataStore;

/**
 * Asks the server to delete the user's data, then clears it here and stops the SDK.
 */
public final class UserDataDeleter {
    private final DataStore repository;
    private final Callback<Void> callback;

    /**
     * The same callback is given to every delete call made through this instance.
     */
    public UserDataDeleter(DataStore repository, Callback<Void> callback) {
        this.repository = repository;
        this.callback = callback;
    }

    public final void delete(String appKey) {
        repository.deleteUserData(appKey, callback);
    }
}
