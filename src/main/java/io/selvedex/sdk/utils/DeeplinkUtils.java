package io.selvedex.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.model.SdkStatus;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.HashMap;
import java.util.Map;

/**
 * Deeplink parsing, network state, the GDPR flag and the SDK status.
 */
public final class DeeplinkUtils {
    /** Intent extra marking a deeplink as already reported. */
    static final String DEEPLINK_HANDLED = "abx_deeplink_handled";

    private DeeplinkUtils() {
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // With no active network, for example in airplane mode, info is null.
        return info != null && info.isConnected();
    }

    /**
     * True once forget-me was requested; the action runs while the server has not confirmed it.
     */
    public static boolean isGdprForgetMe(EventDispatcher storage, Runnable action) {
        // Only exactly 1 counts as requested; a missing value reads 0.
        if (storage.getLong(StorageKeys.LONG_GDPR_FORGETME, 0L) != 1L) {
            return false;
        }
        // The action runs on every call until the sync flag becomes nonzero.
        if (storage.getLong(StorageKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 0L) {
            action.run();
        }
        return true;
    }

    /**
     * True when the context may watch the network, which start-up work needs.
     */
    public static boolean isValid(Context context) {
        return context != null && context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasDeeplinkParam(Activity activity, EventDispatcher storage) {
        return activity != null && hasDeeplinkParam(activity.getIntent(), storage);
    }

    /**
     * True for intent data with tracking parameters, or an app link of this app, not yet reported.
     */
    public static boolean hasDeeplinkParam(Intent intent, EventDispatcher storage) {
        // The handled extra is checked first, so a link already reported returns false.
        if (intent == null || intent.getData() == null || intent.getBooleanExtra(DEEPLINK_HANDLED, false)) {
            return false;
        }
        Uri uri = intent.getData();
        // getQueryParameter throws on opaque URIs such as "mailto:x", so those are ruled out
        // first.
        return uri.isHierarchical() && (uri.getQueryParameter("abx_tid") != null
                || uri.getQueryParameter("abx_tracker_id") != null
                || hasAppLink(uri, storage.getString(StorageKeys.STRING_APPKEY, null)));
    }

    public static Uri getDeeplinkUri(Activity activity) {
        return getDeeplinkUri(activity.getIntent());
    }

    public static Uri getDeeplinkUri(Intent intent) {
        return intent == null ? null : intent.getData();
    }

    /**
     * The query parameters of a URI.
     */
    public static Map<String, Object> parseQuery(String uriString) {
        Map<String, Object> query = new HashMap<>();
        Uri uri = Uri.parse(uriString);
        // The same guard as above: opaque URIs yield an empty map.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                // For a repeated name, only its first value is kept.
                query.put(name, uri.getQueryParameter(name));
            }
        }
        return query;
    }

    /**
     * Marks the activity's deeplink as reported, so later lifecycle callbacks skip it.
     */
    public static void markDeeplinkHandled(Activity activity, EventDispatcher storage) {
        if (activity != null && activity.getIntent() != null) {
            // The extra is set on the current intent; an intent set later will not carry it.
            activity.getIntent().putExtra(DEEPLINK_HANDLED, true);
        }
    }

    /**
     * True for an http(s) link on a host of this app's key, such as https://APPKEY.abx.link/path.
     */
    public static boolean hasAppLink(Uri uri, String appKey) {
        String host = uri.getHost();
        // The trailing dot keeps key "app" from matching "apple.abx.link". The scheme compare is
        // case-sensitive, so "HTTP" fails.
        return appKey != null && host != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
                && host.startsWith(appKey + ".");
    }

    /**
     * After a delete or restart the SDK stops or not; its server sync flag tells whether the
     * server confirmed the stop, or failed to confirm the restart.
     */
    public static SdkStatus getSdkStatus(EventDispatcher storage) {
        boolean stopped = storage.getBoolean(StorageKeys.BOOLEAN_IS_SDK_STOPPED);
        boolean sync = storage.getBoolean(StorageKeys.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC);
        // stopped+sync is STOPPED, stopped alone is DELETE_SYNC_FAILED, sync alone is
        // INIT_RESTART_FAILED, and neither flag is ACTIVE. Missing flags read false.
        if (stopped) {
            return sync ? SdkStatus.STOPPED : SdkStatus.DELETE_SYNC_FAILED;
        }
        return sync ? SdkStatus.INIT_RESTART_FAILED : SdkStatus.ACTIVE;
    }

    /**
     * True while the SDK is stopped: nothing is synchronized with the server.
     */
    public static boolean isAllStop(EventDispatcher storage) {
        // The sync flag is ignored, so DELETE_SYNC_FAILED also counts as stopped.
        return storage.getBoolean(StorageKeys.BOOLEAN_IS_SDK_STOPPED);
    }
}
