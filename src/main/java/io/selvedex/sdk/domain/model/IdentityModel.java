/*
 * Holds the advertising, device, push-registration and opt-out identifiers of one install, and
 * writes them as the flat object that both CommonModel and ApiAction nest under "identity_info".
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentityModel implements JsonModel {
    private final String adid;
    private final String gaid;
    private final String uuid;
    private final String idfa;
    private final String idfv;
    private final String igawId;
    private final boolean adIdOptOut;
    private final String deviceId;
    private final String registrationId;
    private final boolean pushEnable;
    private final boolean notificationEnabled;

    /**
     * There are eleven positional parameters, eight Strings with three booleans placed between
     * them; swaps still compile, so the argument order must match this signature.
     */
    public IdentityModel(String adid, String gaid, String uuid, String idfa, String idfv, String igawId,
                         boolean adIdOptOut, String deviceId, String registrationId, boolean pushEnable,
                         boolean notificationEnabled) {
        this.adid = adid;
        this.gaid = gaid;
        this.uuid = uuid;
        this.idfa = idfa;
        this.idfv = idfv;
        this.igawId = igawId;
        this.adIdOptOut = adIdOptOut;
        this.deviceId = deviceId;
        this.registrationId = registrationId;
        this.pushEnable = pushEnable;
        this.notificationEnabled = notificationEnabled;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // The three booleans are always present; a null identifier is left out, because org.json's
        // put removes a key given null.
        return new JSONObject()
                .put("adid", adid)
                .put("gaid", gaid)
                .put("uuid", uuid)
                .put("idfa", idfa)
                .put("idfv", idfv)
                .put("igaw_id", igawId)
                .put("ad_id_opt_out", adIdOptOut)
                .put("device_id", deviceId)
                .put("registration_id", registrationId)
                .put("push_enable", pushEnable)
                .put("notification_enabled", notificationEnabled);
    }
}
