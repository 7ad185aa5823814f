package io.selvedex.sdk.core.module;

import android.content.Context;
import android.provider.Settings;

import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.UUID;

/**
 * Keeps the identity keys in storage: the install's UUID and the device id that Android gives.
 * No advertising-id service is asked, so the advertising ids stay as they are stored.
 */
public final class AdvertisingIdInfo {
    private final EventDispatcher storage;
    private final Context context;

    public AdvertisingIdInfo(EventDispatcher storage, Context context) {
        this.storage = storage;
        this.context = context;
    }

    public final void refresh() {
        // Created once; later refreshes never replace a stored UUID.
        if (storage.getString(StorageKeys.STRING_UUID, null) == null) {
            storage.save(new EventMessage(StorageKeys.STRING_UUID, UUID.randomUUID().toString(), 5, getClass().getName(), true));
        }
        // Can be null; a null value removes the stored device id.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        storage.save(new EventMessage(StorageKeys.STRING_DEVICE_ID, androidId, 5, getClass().getName(), true));
    }
}
