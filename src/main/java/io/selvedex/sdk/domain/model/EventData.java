package io.selvedex.sdk.domain.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A change to the user properties: key to typed value; a null value removes the key.
 */
public final class EventData {
    /**
     * Insertion order is kept; putting a key again replaces its value in place.
     */
    public final Map<String, Object> values = new LinkedHashMap<>();

    public final void put(String key, Object value) {
        values.put(key, value);
    }
}
