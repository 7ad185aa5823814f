package io.selvedex.sdk.core.network;

import android.content.Context;

import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * One HTTP request: its URL, method, JSON body and headers naming the app.
 */
public final class ApiRequest {
    public enum ApiMethod {
        GET, POST
    }

    public String url;
    public ApiMethod method = ApiMethod.POST;
    public String body;
    /**
     * Package-private so ApiConnection can read the headers.
     */
    final Map<String, String> headers = new LinkedHashMap<>();

    public ApiRequest(EventDispatcher storage, Context context) {
        headers.put("Content-Type", "application/json; charset=utf-8");
        // With no stored app key the header carries the text "null".
        headers.put("abx-appkey", String.valueOf(storage.getString(StorageKeys.STRING_APPKEY, null)));
        headers.put("abx-package", context.getPackageName());
    }

    /**
     * A POST of the model's JSON to the model's URL.
     */
    public final ApiRequest withModel(RequestModel model) throws JSONException {
        url = model.getUrl();
        method = ApiMethod.POST;
        // If toJson throws, url and method are already set on this request.
        body = model.toJson().toString();
        return this;
    }
}
