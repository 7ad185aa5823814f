package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

/**
 * Filters out events that must not be recorded: those without a name, and every event while the
 * SDK is stopped or the user asked to be forgotten.
 */
public final class EventValidator {
    private final EventDispatcher storage;

    public EventValidator(EventDispatcher storage) {
        this.storage = storage;
    }

    /**
     * A null or empty name is filtered before storage is read. The stopped and forget-me states
     * are read on every call, so they take effect at once.
     */
    public final boolean isFiltered(String name) {
        return CommonUtils.isNullOrEmpty(name)
                || storage.getBoolean(StorageKeys.BOOLEAN_IS_SDK_STOPPED)
                || DeeplinkUtils.isGdprForgetMe(storage, () -> { });
    }

    public final boolean isFiltered(EventParams params) {
        // Only the name is checked; other params do not matter.
        return isFiltered(params.eventName);
    }
}
