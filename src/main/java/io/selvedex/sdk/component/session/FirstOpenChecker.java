package io.selvedex.sdk.component.session;

import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;

/**
 * Tells whether the app was opened before this SDK recorded a first open: the V1 SDK's data then
 * carries the last daily first open.
 */
public final class FirstOpenChecker {
    private final EventDispatcher storage;

    public FirstOpenChecker(EventDispatcher storage) {
        this.storage = storage;
    }

    public final boolean isFirstOpen() {
        // True when any previous daily first-open date is stored, whatever its value.
        return storage.getString(StorageKeys.STRING_DAILY_FIRST_OPEN_PREV_DATE, null) != null;
    }
}
