/*
 * Static helpers used across the SDK: tagging values with a type prefix, cutting long strings,
 * time-ordered random ids, UTC timestamps, and converting between JSON and maps. Each method
 * builds and returns a new object and leaves its input unchanged.
 */
package io.selvedex.sdk.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Typed-value tagging, time and id helpers, JSON helpers.
 */
public final class CommonUtils {
    /** Longest string value kept by truncate. */
    static final int MAX_VALUE_LENGTH = 1024;

    /**
     * How a value is tagged with its type: PREFIX writes "long:7", "string:x", "double:1.5" or
     * "boolean:true".
     */
    public enum FixType {
        PREFIX
    }

    private CommonUtils() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * Every integral boxed type becomes long and any other Number becomes double. For example,
     * Integer 7 gives "long:7" and Float 1.5f gives "double:1.5". Values of other types, nested
     * JSON included, pass through untagged.
     */
    private static Object withDataType(Object value) {
        if (value instanceof String) {
            return "string:" + value;
        } else if (value instanceof Boolean) {
            return "boolean:" + value;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return "long:" + value;
        } else if (value instanceof Number) {
            return "double:" + value;
        }
        return value;
    }

    /**
     * Only top-level values are tagged. A nested object or array is copied in as it is.
     */
    public static JSONObject parseValueWithDataType(JSONObject json, FixType type) throws JSONException {
        JSONObject tagged = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            tagged.put(key, withDataType(json.get(key)));
        }
        return tagged;
    }

    public static Map<String, Object> parseValueWithDataType(Map<String, Object> map, FixType type) {
        Map<String, Object> tagged = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            tagged.put(entry.getKey(), withDataType(entry.getValue()));
        }
        return tagged;
    }

    /**
     * A copy whose string values are cut to MAX_VALUE_LENGTH characters.
     */
    public static JSONObject truncate(JSONObject json) throws JSONException {
        JSONObject truncated = new JSONObject();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // For example, a 1500-character value keeps its first 1024 characters. Shorter strings
            // and non-string values are copied unchanged.
            if (value instanceof String && ((String) value).length() > MAX_VALUE_LENGTH) {
                value = ((String) value).substring(0, MAX_VALUE_LENGTH);
            }
            truncated.put(key, value);
        }
        return truncated;
    }

    /**
     * A random UUID whose first 48 bits are the given time in ms, so ids sort by time.
     */
    public static String randomUUIDWithCurrentTime(long currentTimeMillis) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // The time fills the top 48 bits, and the low 16 bits hold version 4 (0x4000) over 12
        // random bits. For example, time 1 gives a string starting "00000000-0001-4".
        long mostSigBits = (currentTimeMillis << 16) | (random.nextLong() & 0x0fffL) | 0x4000L;
        // The top two bits are forced to 10, the standard variant, leaving 62 random bits.
        long leastSigBits = (random.nextLong() & 0x3fffffffffffffffL) | 0x8000000000000000L;
        return new UUID(mostSigBits, leastSigBits).toString();
    }

    public static String getCurrentUTCInDBFormat() {
        return getCurrentUTCInDBFormat(System.currentTimeMillis());
    }

    /**
     * The time in UTC as "yyyy-MM-dd HH:mm:ss.SSS".
     */
    public static String getCurrentUTCInDBFormat(long timeMillis) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis));
    }

    public static Map<String, Object> getMapFromJSONObject(JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSONObject.NULL becomes a real null. Nested objects and arrays stay as JSON values.
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }

    public static Object replaceWithJSONNull(String value) {
        // Null becomes JSONObject.NULL so that put keeps the key, because put with null removes
        // it.
        return value == null ? JSONObject.NULL : value;
    }
}
