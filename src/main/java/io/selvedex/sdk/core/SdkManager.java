package io.selvedex.sdk.core;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app config from the server: the maximum number of user-property keys, the blocked events
 * and whether in-app messages are active. It is kept in storage and read back from there.
 */
public final class SdkManager {

    public static final class SingletonHolder {
        private static final SdkManager instance = new SdkManager();

        public static SdkManager getInstance() {
            return instance;
        }
    }

    public static final int DEFAULT_MAX_PROPERTY_KEYS = 100;

    public volatile int maxPropertyKeys = DEFAULT_MAX_PROPERTY_KEYS;
    private volatile Set<String> blockedEvents = Collections.emptySet();

    private SdkManager() {
    }

    /**
     * Reads the config last stored; without one, the defaults apply.
     */
    public final void setStorage(EventDispatcher storage) {
        try {
            // Without a stored config, "{}" is parsed and every value below takes its default.
            JSONObject json = new JSONObject(storage.getString(StorageKeys.STRING_APP_CONFIG, "{}"));
            // The default also applies when the key holds something that is not a number.
            maxPropertyKeys = json.optInt("max_property_keys", DEFAULT_MAX_PROPERTY_KEYS);
            Set<String> blocked = new HashSet<>();
            JSONArray names = json.optJSONArray("blocked_events");
            // A missing or non-array blocked_events leaves the set empty.
            for (int i = 0; names != null && i < names.length(); i++) {
                blocked.add(names.getString(i));
            }
            // The set is replaced whole, so readers see the old one or the new one. If reading a
            // name throws, the old set stays but maxPropertyKeys is already updated.
            blockedEvents = blocked;
        } catch (JSONException e) {
            AbxLog.e("App config is not readable: " + e.getMessage(), true);
        }
    }

    /**
     * Stores the config and its in-app flag (1 active, 0 not).
     */
    public final void setAppConfig(String response, EventDispatcher storage) {
        try {
            JSONObject json = new JSONObject(response);
            // Parsed first, so a response that is not JSON is never stored.
            storage.save(new EventMessage(StorageKeys.STRING_APP_CONFIG, response, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE,
                    json.optLong("in_app_message_active", 0L), 5, getClass().getName(), true));
            storage.commit();
        } catch (JSONException e) {
            AbxLog.e("App config is not readable: " + e.getMessage(), true);
        }
    }

    /**
     * True for an event name that the config blocks, in any group.
     */
    public final boolean isBlocked(String name, String group) {
        // The group is not used.
        return blockedEvents.contains(name);
    }
}
