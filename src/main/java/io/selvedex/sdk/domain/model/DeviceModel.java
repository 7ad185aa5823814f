/*
 * Holds an immutable device snapshot (operating system, hardware, screen, carrier, time zone,
 * locale, network and battery) and turns it into the flat JSON object that CommonModel nests under
 * "device_info".
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceModel implements JsonModel {
    private final String os;
    private final String model;
    private final String vendor;
    private final String resolution;
    private final String platform;
    private final String carrier;
    /**
     * Written to JSON exactly as given; no unit conversion happens in this class.
     */
    private final int timeZoneOffset;
    private final int deviceTimeType;
    private final boolean wifiOnly;
    private final boolean portrait;
    private final String network;
    private final String language;
    private final String country;
    private final int batteryLevel;
    private final boolean batteryCharging;

    /**
     * There are fifteen positional parameters with runs of the same type (three ints, three
     * booleans, nine Strings). A swap such as batteryLevel for timeZoneOffset still compiles, so
     * callers must follow this order exactly.
     */
    public DeviceModel(String os, String model, String vendor, String resolution, String platform, String carrier,
                       int timeZoneOffset, int deviceTimeType, boolean wifiOnly, boolean portrait, String network,
                       String language, String country, int batteryLevel, boolean batteryCharging) {
        this.os = os;
        this.model = model;
        this.vendor = vendor;
        this.resolution = resolution;
        this.platform = platform;
        this.carrier = carrier;
        this.timeZoneOffset = timeZoneOffset;
        this.deviceTimeType = deviceTimeType;
        this.wifiOnly = wifiOnly;
        this.portrait = portrait;
        this.network = network;
        this.language = language;
        this.country = country;
        this.batteryLevel = batteryLevel;
        this.batteryCharging = batteryCharging;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // The ints and booleans always appear, while String fields are omitted when null. Field
        // names map to snake_case keys, with timeZoneOffset sent as "timezone_offset", wifiOnly as
        // "is_wifi_only" and portrait as "is_portrait".
        return new JSONObject()
                .put("os", os)
                .put("model", model)
                .put("vendor", vendor)
                .put("resolution", resolution)
                .put("platform", platform)
                .put("carrier", carrier)
                .put("timezone_offset", timeZoneOffset)
                .put("device_time_type", deviceTimeType)
                .put("is_wifi_only", wifiOnly)
                .put("is_portrait", portrait)
                .put("network", network)
                .put("language", language)
                .put("country", country)
                .put("battery_level", batteryLevel)
                .put("battery_charging", batteryCharging);
    }
}
