package io.selvedex.sdk.domain;

import java.util.Arrays;
import java.util.Collection;

/**
 * Server addresses and the reserved user-property keys.
 */
public final class ApiUrls {
    /**
     * The server's base address; the system property "selvedex.api.base" points it elsewhere.
     */
    public static final String BASE_URL = System.getProperty("selvedex.api.base", "https://api.selvedex.io");
    /** Takes the app key. */
    public static final String APP_CONFIG_URL = BASE_URL + "/config/%s.json";
    public static final String EVENTS_URL = BASE_URL + "/events";
    public static final String IN_APP_MESSAGE_URL = BASE_URL + "/inappmessage";
    public static final String ERASURE_URL = BASE_URL + "/gdpr/erasure";
    public static final String DEFERRED_DEEPLINK_URL = BASE_URL + "/deferred";
    /** Takes the action: initialize, restart or delete. */
    public static final String ACTION_URL = BASE_URL + "/sdk/%s";

    /** User-property keys that the server knows; they are sent with "abx:" instead of "c:". */
    public static final Collection<String> reservedKeys =
            Arrays.asList("user_id", "birthyear", "gender", "level", "character_name", "channel_type", "channel_user_id");
    /** The same keys for test users' properties. */
    public static final Collection<String> reservedTestKeys = reservedKeys;

    private ApiUrls() {
    }
}
