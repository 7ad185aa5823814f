/*
 * Assembles a GDPR erasure body from a request id, type, submission time, identity list, API
 * version, status callback URL and extension object, and always posts it to ERASURE_URL.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A GDPR erasure ("forget me") request.
 */
public final class ErasureRequest implements RequestModel {
    private final String id;
    private final String type;
    private final String submittedTime;
    private final JSONArray identities;
    private final String apiVersion;
    private final String statusCallbackUrl;
    private final JSONObject gdpr;

    public ErasureRequest(String id, String type, String submittedTime, JSONArray identities, String apiVersion,
                          String statusCallbackUrl, JSONObject gdpr) {
        this.id = id;
        this.type = type;
        this.submittedTime = submittedTime;
        this.identities = identities;
        this.apiVersion = apiVersion;
        this.statusCallbackUrl = statusCallbackUrl;
        this.gdpr = gdpr;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Field names differ from their keys: id becomes "subject_request_id", identities becomes
        // "subject_identities" and gdpr becomes "extensions". The array and object are nested as
        // the same instances, and any null field is left out.
        return new JSONObject()
                .put("subject_request_id", id)
                .put("subject_request_type", type)
                .put("submitted_time", submittedTime)
                .put("subject_identities", identities)
                .put("api_version", apiVersion)
                .put("status_callback_url", statusCallbackUrl)
                .put("extensions", gdpr);
    }

    @Override
    public final String getUrl() {
        return ApiUrls.ERASURE_URL;
    }
}
