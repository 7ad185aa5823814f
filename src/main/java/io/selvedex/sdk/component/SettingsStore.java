package io.selvedex.sdk.component;

import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.Map;
import java.util.TreeMap;

/**
 * The deeplink filter shared by the session and deeplink states: remembers the last deeplink's
 * query, in storage, so the same link is reported once.
 */
public final class SettingsStore {
    private final EventDispatcher storage;

    public SettingsStore(EventDispatcher storage) {
        this.storage = storage;
    }

    /**
     * True when the query is the last one seen; otherwise it becomes the last one.
     */
    public final synchronized boolean isDuplicate(Map<String, Object> query) {
        // Sorting makes key order irrelevant: {b=2, a=1} and {a=1, b=2} both become "{a=1, b=2}".
        // Values compare by their string form.
        String key = new TreeMap<>(query).toString();
        // Only the last query is kept, so a link that comes again after a different one is
        // reported again.
        if (key.equals(storage.getString(StorageKeys.STRING_LAST_DEEPLINK_QUERY, null))) {
            return true;
        }
        storage.save(new EventMessage(StorageKeys.STRING_LAST_DEEPLINK_QUERY, key, 5, getClass().getName(), true));
        return false;
    }
}
