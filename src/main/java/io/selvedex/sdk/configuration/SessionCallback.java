/*
 * Lists the operations the SDK runs in its current state; each implementation decides how
 * commands, events, deeplinks, storage writes and data deletion behave in that state.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventParams;

import java.util.List;

import org.json.JSONObject;

/**
 * What the SDK does in its current state; SessionHandler is the Active state.
 */
public interface SessionCallback {
    void handleCommand(Context context, String appKey, String method, Callback<String> callback);

    void handleUserPropertyChanged(EventData event);

    /**
     * Returns a boxed Boolean, so an implementation may return null, and callers must not unbox it
     * blindly.
     */
    Boolean filterEvent(EventData event);

    void recordEvent(EventParams eventParams);

    void sendJsonData(String url, List<JSONObject> jsonData);

    void flushEvents();

    void onActivityStarted(Activity activity);

    void start();

    void onActivityCreated(Activity activity);

    void handleIntentDeeplink(Intent intent);

    void sendMessage(EventMessage message);

    /**
     * Completion is reported through the Void callback, not through a return value.
     */
    void deleteUserData(String seed, Callback<Void> callback);

    void restartSdk(String baseJs, Callback<Void> callback);
}
