/*
 * Stores user properties as one JSON string under a single backend key and re-reads it on every
 * call, so the backend holds the only copy. matchTrigger merges a change, writes the map back and,
 * when anything changed, saves a fresh snapshot id through the dispatcher. getProperties pairs
 * that id with the current map. Unreadable stored JSON is reported to the fallback and treated as
 * empty.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.SdkManager;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.core.repository.storage.StorageBackend;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The persistent user properties. Every change that applies gets a new snapshot id.
 */
public final class EventRepository implements PropertiesProvider {
    private static final String KEY = "user_properties";
    private final StorageBackend backend;
    private final FallbackComponent fallback;
    private final EventDispatcher storage;

    public EventRepository(StorageBackend backend, FallbackComponent fallback, EventDispatcher storage) {
        this.backend = backend;
        this.fallback = fallback;
        this.storage = storage;
    }

    /**
     * Returns a new map on each call. A missing key or an unreadable value gives an empty map, and
     * the next change that applies overwrites the unreadable value.
     */
    private Map<String, Object> load() {
        Object stored = backend.get(KEY);
        if (stored == null) {
            return new HashMap<>();
        }
        try {
            return CommonUtils.getMapFromJSONObject(new JSONObject(stored.toString()));
        } catch (JSONException e) {
            fallback.onUnreadable(KEY, stored);
            return new HashMap<>();
        }
    }

    @Override
    public final synchronized EventProperties getProperties() {
        // Pairs the stored snapshot id, which is null until a change has applied, with a fresh
        // load of the properties.
        return new EventProperties(storage.getString(StorageKeys.STRING_USER_SNAPSHOT_ID, null), load());
    }

    public final void apply(EventData data) {
        // Same as matchTrigger, but the changed flag is dropped.
        matchTrigger(data);
    }

    /**
     * Applies the change and tells whether any property changed. A null value removes its key; a
     * new key past the maximum number of keys is left out.
     */
    public final synchronized boolean matchTrigger(EventData data) {
        Map<String, Object> properties = load();
        boolean changed = false;
        for (Map.Entry<String, Object> entry : data.values.entrySet()) {
            String key = entry.getKey();
            // JSONObject.NULL counts as null, so both forms remove the key.
            Object value = entry.getValue() == JSONObject.NULL ? null : entry.getValue();
            if (value == null) {
                // Removing a key that is not stored changes nothing.
                changed |= properties.remove(key) != null;
            } else if (properties.containsKey(key) || properties.size() < SdkManager.SingletonHolder.getInstance().maxPropertyKeys) {
                // put returns the previous value. The entry counts as a change only when that
                // value differs, so setting an equal value writes nothing.
                changed |= !Objects.equals(properties.put(key, value), value);
            }
        }
        if (changed) {
            // The whole map is rewritten. Each applied change gets a new snapshot id built from a
            // random UUID and the current time.
            backend.write(Collections.singletonMap(KEY, new JSONObject(properties).toString()));
            storage.save(new EventMessage(StorageKeys.STRING_USER_SNAPSHOT_ID,
                    CommonUtils.randomUUIDWithCurrentTime(System.currentTimeMillis()), 5, getClass().getName(), true));
        }
        return changed;
    }
}
