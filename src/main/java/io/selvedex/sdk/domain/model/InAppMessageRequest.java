package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the in-app campaigns; the checksum of the campaigns held lets the server answer
 * "unchanged".
 */
public final class InAppMessageRequest implements RequestModel {
    private final JsonModel common;
    private final String checksum;

    public InAppMessageRequest(JsonModel common, String checksum) {
        this.common = common;
        this.checksum = checksum;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // common is turned into JSON on each call; a null checksum leaves its key out, while a
        // null common throws.
        return new JSONObject().put("common", common.toJson()).put("checksum", checksum);
    }

    @Override
    public final String getUrl() {
        return ApiUrls.IN_APP_MESSAGE_URL;
    }
}
