/*
 * Maps StorageBackend reads and writes onto one private SharedPreferences file named
 * "selvedex_sdk". Each write() is one editor batch committed with apply(), so it takes effect in
 * memory at once and reaches disk in the background.
 */
package io.selvedex.sdk.core.repository.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * StorageBackend over the app's SharedPreferences. Doubles are kept as floats.
 */
public final class DefaultStorageBackend implements StorageBackend {
    private final SharedPreferences preferences;

    public DefaultStorageBackend(Context context) {
        this.preferences = context.getSharedPreferences("selvedex_sdk", Context.MODE_PRIVATE);
    }

    @Override
    public final Object get(String key) {
        // Builds the full preference map to look up a single key; an absent key gives null.
        return preferences.getAll().get(key);
    }

    @Override
    public final Map<String, ?> getAll() {
        return preferences.getAll();
    }

    @Override
    public final void write(Map<String, Object> values) {
        SharedPreferences.Editor editor = preferences.edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(key);
            } else if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                editor.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(key, (Long) value);
            } else if (value instanceof Number) {
                editor.putFloat(key, ((Number) value).floatValue());
            } else {
                // Everything else, such as a Set or a JSONObject, is stored as its toString() text
                // and reads back as a String.
                editor.putString(key, value.toString());
            }
        }
        editor.apply();
    }

    @Override
    public final void clear() {
        preferences.edit().clear().apply();
    }
}
