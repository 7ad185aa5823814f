/*
 * Constants naming the keys of the SDK storage; readers and writers must share the same constant,
 * since a mistyped literal reads or writes another key. Each value is its constant's name in lower
 * case.
 */
package io.selvedex.sdk.core.data;

/**
 * Storage key names. The prefix gives the type of the stored value.
 */
public final class StorageKeys {
    public static final String BOOLEAN_AD_ID_OPT_OUT = "boolean_ad_id_opt_out";
    public static final String BOOLEAN_BATT_C = "boolean_batt_c";
    public static final String BOOLEAN_IS_MIGRATED = "boolean_is_migrated";
    public static final String BOOLEAN_IS_PORTRAIT = "boolean_is_portrait";
    public static final String BOOLEAN_IS_PUSH_ENABLE = "boolean_is_push_enable";
    public static final String BOOLEAN_IS_PUSH_ENABLE_OS = "boolean_is_push_enable_os";
    /**
     * The event filter reads it: while true, every event is dropped.
     */
    public static final String BOOLEAN_IS_SDK_STOPPED = "boolean_is_sdk_stopped";
    public static final String BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC = "boolean_is_sdk_stopped_server_sync";
    public static final String BOOLEAN_IS_WIFI_ONLY = "boolean_is_wifi_only";
    public static final String DOUBLE_LOCATION_LAT = "double_location_lat";
    public static final String DOUBLE_LOCATION_LNG = "double_location_lng";
    public static final String INT_BATT_L = "int_batt_l";
    public static final String INT_DEVICE_TIME_TYPE = "int_device_time_type";
    /**
     * Minutes; the session timer multiplies it by 60000 and adds it to the last response time to
     * get the expiry.
     */
    public static final String INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY = "int_in_app_message_minutes_to_expiry";
    public static final String INT_TIME_ZONE_OFFSET = "int_time_zone_offset";
    public static final String LONG_EVENT_ORDER_NO = "long_event_order_no";
    public static final String LONG_GDPR_FORGETME = "long_gdpr_forgetme";
    public static final String LONG_GDPR_FORGETME_SERVER_SYNC = "long_gdpr_forgetme_server_sync";
    /**
     * Epoch ms of the last in-app response; with this and the expiry missing, the timer requests
     * on every run.
     */
    public static final String LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME = "long_in_app_message_last_response_time";
    /**
     * Stored as a long from the config's in_app_message_active field, 0 when absent.
     */
    public static final String LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE = "long_s3_config_in_app_message_active";
    /**
     * Start and last-active time give the last session's length at registration: last-active
     * 70,000 minus start 10,000 is 60,000 ms; a missing key counts as the current time.
     */
    public static final String LONG_SESSION_START_TIME = "long_session_start_time";
    public static final String LONG_SESSION_LAST_ACTIVE_TIME = "long_session_last_active_time";
    public static final String LONG_SESSION_ORDER_NO = "long_session_order_no";
    public static final String STRING_ADID = "string_adid";
    public static final String STRING_API_VERSION = "string_api_version";
    public static final String STRING_APPKEY = "string_appkey";
    /**
     * The raw config response; it is read back as JSON with "{}" as the default, so a missing
     * config gives the defaults.
     */
    public static final String STRING_APP_CONFIG = "string_app_config";
    public static final String STRING_APP_VERSION = "string_app_version";
    public static final String STRING_BUILD_ID = "string_build_id";
    public static final String STRING_CARRIER = "string_carrier";
    public static final String STRING_COUNTRY = "string_country";
    /**
     * FirstOpenChecker checks only that a value is present; any non-null value counts.
     */
    public static final String STRING_DAILY_FIRST_OPEN_PREV_DATE = "string_daily_first_open_prev_date";
    public static final String STRING_DEVICE_ID = "string_device_id";
    public static final String STRING_GAID = "string_gaid";
    public static final String STRING_IDFA = "string_idfa";
    public static final String STRING_IDFV = "string_idfv";
    public static final String STRING_IGAW_ID = "string_igaw_id";
    public static final String STRING_INIT_RESTART_EVENT_DATETIME = "string_init_restart_event_datetime";
    public static final String STRING_INSTALLER = "string_installer";
    public static final String STRING_IN_APP_MESSAGE_CHECKSUM = "string_in_app_message_checksum";
    public static final String STRING_LANGUAGE = "string_language";
    /**
     * Each registration rewrites it with a new session id, and the value read before that becomes
     * the last session.
     */
    public static final String STRING_LAST_CREATED_SESSION_ID = "string_last_created_session_id";
    public static final String STRING_LAST_DEEPLINK_ID = "string_last_deeplink_id";
    /**
     * The sorted query map as a string, such as {a=1, b=2}, compared by equality to spot a
     * repeated deeplink.
     */
    public static final String STRING_LAST_DEEPLINK_QUERY = "string_last_deeplink_query";
    /**
     * Set to the last session id when its end_session is emitted.
     */
    public static final String STRING_LAST_END_SESSION_ID = "string_last_end_session_id";
    public static final String STRING_LAST_FIRSTOPEN_ID = "string_last_firstopen_id";
    /**
     * Overwritten with the event id of every event passed to trackEvent.
     */
    public static final String STRING_LAST_OPEN_ID = "string_last_open_id";
    public static final String STRING_LOCATION_LWID = "string_location_lwid";
    public static final String STRING_MODEL = "string_model";
    public static final String STRING_NETWORK = "string_network";
    public static final String STRING_OS = "string_os";
    public static final String STRING_PACKAGE_NAME = "string_package_name";
    public static final String STRING_PLATFORM = "string_platform";
    public static final String STRING_PREV_ID = "string_prev_id";
    public static final String STRING_REGISTRATION_ID = "string_registration_id";
    public static final String STRING_RESOLUTION = "string_resolution";
    public static final String STRING_SDK_VERSION = "string_sdk_version";
    public static final String STRING_SECRETKEY = "string_secretkey";
    public static final String STRING_USER_SNAPSHOT_ID = "string_user_snapshot_id";
    /**
     * Written only when missing, with a random UUID; later refreshes keep it.
     */
    public static final String STRING_UUID = "string_uuid";
    public static final String STRING_VENDOR = "string_vendor";

    private StorageKeys() {
    }
}
