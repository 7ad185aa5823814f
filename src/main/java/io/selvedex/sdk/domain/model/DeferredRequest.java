/*
 * Carries a platform and an adid into a two-field JSON body posted to the fixed deferred-deeplink
 * URL.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiUrls;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks for the deeplink that brought this install.
 */
public final class DeferredRequest implements RequestModel {
    private final String platform;
    private final String adid;

    public DeferredRequest(String platform, String adid) {
        this.platform = platform;
        this.adid = adid;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // A null platform or adid is omitted from the body rather than sent as null.
        return new JSONObject().put("platform", platform).put("adid", adid);
    }

    @Override
    public final String getUrl() {
        return ApiUrls.DEFERRED_DEEPLINK_URL;
    }
}
