/*
 * Keeps SDK key/value settings in memory over a StorageBackend. save updates the read cache at
 * once, and for persistent messages it also queues the value in tempCache. commit writes that
 * batch to the backend, so nothing persistent reaches storage before it runs. Reads look in
 * tempCache, then the cache, then the backend, and cache what the backend returns. Typed getters
 * return the caller's default for a missing value and report a value of the wrong type to the
 * fallback component.
 */
package io.selvedex.sdk.repository;

import io.selvedex.sdk.component.FallbackComponent;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.repository.storage.StorageBackend;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SDK key/value store: reads go through a cache over the backend, and writes wait in
 * tempCache until commit() hands them to the backend.
 */
public final class EventDispatcher {
    Map<String, Object> cache = new ConcurrentHashMap<>();
    /** Saved but not yet committed; a null value is a removal. */
    Map<String, Object> tempCache = new HashMap<>();
    StorageBackend preferences;
    private final FallbackComponent fallback;

    public EventDispatcher(StorageBackend preferences, FallbackComponent fallback) {
        this.preferences = preferences;
        this.fallback = fallback;
    }

    /**
     * Loads every stored value into the cache.
     */
    public final void initialize() {
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (entry.getValue() != null) {
                // putIfAbsent keeps any value that was saved before initialize ran.
                cache.putIfAbsent(entry.getKey(), entry.getValue());
            }
        }
    }

    public final synchronized void save(EventMessage message) {
        // A null value removes the key from the cache, but it is still queued below, so commit
        // hands the removal to the backend.
        if (message.value == null) {
            cache.remove(message.key);
        } else {
            cache.put(message.key, message.value);
        }
        if (message.persistent) {
            tempCache.put(message.key, message.value);
        }
    }

    public final synchronized void commit() {
        // The whole pending map goes in one write. It is then replaced rather than cleared, which
        // leaves the map passed to write unchanged.
        preferences.write(tempCache);
        tempCache = new HashMap<>();
    }

    private synchronized Object get(String key) {
        // This uses containsKey rather than get, so a pending removal returns null instead of
        // falling through to the old stored value.
        if (tempCache.containsKey(key)) {
            return tempCache.get(key);
        }
        Object value = cache.get(key);
        if (value == null) {
            value = preferences.get(key);
            if (value != null) {
                cache.put(key, value);
            }
        }
        return value;
    }

    private <T> T read(String key, Class<T> type, T defaultValue) {
        Object value = get(key);
        if (value == null) {
            return defaultValue;
        }
        // The numeric getters ask for Number, so a stored Integer also serves getLong and
        // getDouble.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        fallback.onUnreadable(key, value);
        return defaultValue;
    }

    public final String getString(String key, String defaultValue) {
        return read(key, String.class, defaultValue);
    }

    public final boolean getBoolean(String key) {
        return read(key, Boolean.class, false);
    }

    public final Boolean getBooleanOrNull(String key) {
        return read(key, Boolean.class, null);
    }

    public final int getInt(String key, int defaultValue) {
        return read(key, Number.class, defaultValue).intValue();
    }

    public final long getLong(String key, long defaultValue) {
        return read(key, Number.class, defaultValue).longValue();
    }

    public final long getLong(String key) {
        return getLong(key, 0L);
    }

    public final double getDouble(String key) {
        return read(key, Number.class, 0.0).doubleValue();
    }

    /**
     * Advances the stored counter and returns its new value, 1 for a counter never used.
     */
    public final synchronized long getNextLong(String key) {
        // A missing key reads as 0, so the first call saves and returns 1. The save is persistent
        // and reaches storage at the next commit. This method shares its lock with save, so two
        // callers cannot get the same number.
        long next = getLong(key) + 1;
        save(new EventMessage(key, next, 5, getClass().getName(), true));
        return next;
    }
}
