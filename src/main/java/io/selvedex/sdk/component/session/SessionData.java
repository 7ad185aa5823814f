/*
 * Builds the first-open parameters from the package manager and reads the deferred-deeplink
 * response; the inner callback is created against a SessionData and forwards a deeplink it finds
 * to the process-wide string observer hub.
 */
package io.selvedex.sdk.component.session;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.StringObserverHub;
import io.selvedex.sdk.core.network.ApiConnection;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The first-open data: the install's parameters, and the deferred deeplink that the server may
 * hold for this install.
 */
public final class SessionData {
    public final EventDispatcher storage;
    public final Context context;

    public SessionData(EventDispatcher storage, Context context) {
        this.storage = storage;
        this.context = context;
    }

    /**
     * The first_open parameters: when and from where the app was installed.
     */
    public final Map<String, Object> getParams() {
        // A new map on every call; when the package lookup fails, neither key is put and it comes
        // back empty, not null.
        Map<String, Object> params = new HashMap<>();
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // firstInstallTime is in epoch milliseconds, stored boxed as a Long.
            params.put("install_time", info.firstInstallTime);
            // The installer name can be null, and the key is then kept with a null value.
            params.put("installer", packageManager.getInstallerPackageName(context.getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            AbxLog.w("Package info not found: " + e.getMessage(), true);
        }
        return params;
    }

    /**
     * Hands the deferred deeplink, when the server has one, to the deeplink observers.
     */
    public final class DeferredResponseCallback implements ApiConnection.ApiCallback {
        @Override
        public final void onSuccess(String response, int responseCode) {
            try {
                JSONObject json = new JSONObject(response);
                // isNull is true both for a missing key and for an explicit JSON null, so neither
                // notifies.
                if (!json.isNull("deeplink")) {
                    StringObserverHub.SingletonHolder.getInstance().notifyObservers(json.getString("deeplink"));
                }
            } catch (JSONException e) {
                // A body that is not a JSON object is logged and nothing is notified.
                AbxLog.e("Deferred deeplink response is not readable: " + e.getMessage(), true);
            }
        }

        @Override
        public final void onFailure(int responseCode) {
            // Failure only logs the code; nothing is retried here.
            AbxLog.w("Deferred deeplink request failed: " + responseCode, true);
        }
    }
}
