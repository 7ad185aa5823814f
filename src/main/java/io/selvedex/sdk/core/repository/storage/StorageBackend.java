package io.selvedex.sdk.core.repository.storage;

import java.util.Map;

/**
 * Persistent key/value store under the SDK storage.
 */
public interface StorageBackend {
    Object get(String key);

    Map<String, ?> getAll();

    /**
     * Writes every entry; a null value removes its key.
     */
    void write(Map<String, Object> values);

    /**
     * Removes every key.
     */
    void clear();
}
