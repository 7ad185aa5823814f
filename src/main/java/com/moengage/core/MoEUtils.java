/*
 * Small stateless helpers: a null-or-empty string check, a map-to-Bundle copy, and the wall-clock
 * time.
 */
package com.moengage.core;

import android.os.Bundle;

import java.util.Map;

/**
 * General helpers.
 */
public class MoEUtils {

    private MoEUtils() {
    }

    /**
     * True for null and for "".
     */
    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Returns null for a null or empty map.
     */
    public static Bundle convertMapToBundle(Map<String, String> map) {
        // Callers must handle null rather than an empty Bundle.
        if (map == null || map.isEmpty()) {
            return null;
        }
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every entry is stored as a string extra, including null values.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static long currentMillis() {
        // Milliseconds since the epoch, from the system clock.
        return System.currentTimeMillis();
    }
}
