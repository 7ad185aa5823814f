/*
 * Builds the JSON body and target URL for one INITIALIZE, RESTART or DELETE request; the action
 * type sets both the "action" field and the URL path.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiUrls;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A delete, initialize or restart request.
 */
public final class ApiAction implements RequestModel {
    public enum ActionType {
        INITIALIZE, RESTART, DELETE
    }

    private final IdentityModel identity;
    private final String appKey;
    private final ActionType type;
    private final String datetime;
    private final JSONObject data;

    public ApiAction(IdentityModel identity, String appKey, ActionType type, String datetime, JSONObject data) {
        this.identity = identity;
        this.appKey = appKey;
        this.type = type;
        this.datetime = datetime;
        this.data = data;
    }

    public ApiAction(IdentityModel identity, String appKey, ActionType type, JSONObject data) {
        // Leaves datetime null, so the body has no "datetime" key.
        this(identity, appKey, type, null, data);
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Lowercasing with Locale.US keeps INITIALIZE as "initialize" even on devices whose
        // default locale changes letter case, such as Turkish. A null datetime or data is dropped,
        // because org.json's put with a null value removes the key; identity must not be null.
        return new JSONObject()
                .put("appkey", appKey)
                .put("action", type.name().toLowerCase(Locale.US))
                .put("identity_info", identity.toJson())
                .put("datetime", datetime)
                .put("data", data);
    }

    @Override
    public final String getUrl() {
        // For example, RESTART formats ACTION_URL into BASE_URL + "/sdk/restart".
        return String.format(ApiUrls.ACTION_URL, type.name().toLowerCase(Locale.US));
    }
}
