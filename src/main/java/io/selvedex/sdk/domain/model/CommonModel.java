/*
 * Holds the per-request context (timestamp, identity, device, app and version fields) and
 * serializes it into one JSON object, with identity and device nested through their own toJson().
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "common" block sent with events and requests.
 */
public final class CommonModel implements JsonModel {
    private final String datetime;
    private final IdentityModel identity;
    private final DeviceModel device;
    private final String packageName;
    private final String appKey;
    private final String apiVersion;
    private final String sdkVersion;
    private final String installer;
    private final String appVersion;
    private final String buildId;

    /**
     * There are ten positional parameters, eight of them String; swapping two still compiles, so
     * the argument order must match this signature.
     */
    public CommonModel(String datetime, IdentityModel identity, DeviceModel device, String packageName, String appKey,
                       String apiVersion, String sdkVersion, String installer, String appVersion, String buildId) {
        this.datetime = datetime;
        this.identity = identity;
        this.device = device;
        this.packageName = packageName;
        this.appKey = appKey;
        this.apiVersion = apiVersion;
        this.sdkVersion = sdkVersion;
        this.installer = installer;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // identity and device are serialized on every call and must be non-null. A null string
        // field is left out of the object, because org.json's put removes a key given null, so the
        // server sees a missing key rather than a null.
        return new JSONObject()
                .put("datetime", datetime)
                .put("identity_info", identity.toJson())
                .put("device_info", device.toJson())
                .put("package_name", packageName)
                .put("appkey", appKey)
                .put("api_version", apiVersion)
                .put("sdk_version", sdkVersion)
                .put("installer", installer)
                .put("app_version", appVersion)
                .put("build_id", buildId);
    }
}
