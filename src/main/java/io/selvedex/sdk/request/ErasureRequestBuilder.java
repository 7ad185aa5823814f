/*
 * Builds an erasure request for the stored ADID under the stored app key, stamped with the current
 * UTC time and a fresh random UUID. The identity list holds one entry, and the gdpr object nests
 * the app key and a fixed type under a single key.
 */
package io.selvedex.sdk.request;

import static io.selvedex.sdk.core.data.StorageKeys.*;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.domain.model.ErasureRequest;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.utils.CommonUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ErasureRequestBuilder {
    private EventDispatcher storage;

    public ErasureRequestBuilder(EventDispatcher storage) {
        this.storage = storage;
    }

    public final RequestModel buildErasureRequest() {
        String appkey = storage.getString(STRING_APPKEY, null);
        String adid = storage.getString(STRING_ADID, null);

        // The pattern gives UTC time to the millisecond with a literal Z. A new formatter is
        // created on each call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat tzDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        tzDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        String currentUTC = tzDateFormat.format(new Date());

        JSONArray identities = new JSONArray();
        JSONObject identity = new JSONObject();
        JSONObject gdpr = new JSONObject();

        try {
            identity.put("identity_type", "android_advertising_id");
            // The ADID goes through replaceWithJSONNull rather than straight into put, because
            // org.json's put with a null value removes the key. The appkey below is put directly,
            // so a missing app key leaves that key out.
            identity.put("identity_value", CommonUtils.replaceWithJSONNull(adid));
            identity.put("identity_format", "raw");
            identities.put(identity);

            JSONObject gdprDetail = new JSONObject();
            gdprDetail.put("appkey", appkey);
            gdprDetail.put("type", "remaster");
            gdpr.put("gdpr.selvedex.io", gdprDetail);
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new ErasureRequest(UUID.randomUUID().toString(), "erasure", currentUTC, identities, "1.0", "", gdpr);
    }

}
