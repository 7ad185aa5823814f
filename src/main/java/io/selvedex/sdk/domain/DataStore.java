/*
 * Declares what the rest of the SDK calls on its data layer: logging events singly or by name in
 * bulk, starting, pausing and stopping sessions, requests for app config, GDPR erasure, in-app
 * messages, user-data deletion and SDK restart, in-app message scheduling and dismissal, and
 * activity start and stop hooks. The declared Boolean of checkTrigger admits null.
 */
package io.selvedex.sdk.domain;

import android.app.Activity;

import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventParams;

import java.util.List;

import org.json.JSONObject;

/**
 * Events, sessions, server requests and in-app messages.
 */
public interface DataStore {
    Boolean checkTrigger(EventData param);

    void registerStorage();

    void logEvents(String name, List<JSONObject> values);

    void logEvent(EventParams param);

    void startSession();

    void pauseSession();

    void stopSession();

    void requestAppConfig();

    void requestGdprForget();

    void registerWifiCallback();

    void resetFrequencyCapPerSession();

    void scheduleInAppMessage(String name);

    void dismissInAppDialog();

    void shutdown();

    void onActivityStarted(Activity activity);

    void onActivityStopped(Activity activity);

    void requestInAppMessages();

    void deleteUserData(String appKey, Callback<Void> callback);

    void restartSdk(String appKey, Callback<Void> callback);
}
