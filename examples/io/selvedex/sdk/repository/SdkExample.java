/*
 * Runs an app through the SDK against SelvedexServer. It first writes a database file with
 * old-style tables, two stored strings and one event, and registers a deeplink observer and a
 * callback that print what they are told. After each action, step sleeps, prints the requests the
 * server has received since the previous step, and prints chosen stored keys. The steps cover
 * start, activity opens, deeplinks, custom events, a user property change, forget-me, deleting
 * user data, a restart and a command.
 */
package io.selvedex.sdk.repository;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import io.selvedex.sdk.Selvedex;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.StringObserverHub;
import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.standin.SelvedexServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** An app's life with the SDK, against the stand-in server; prints what the server got after each step. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    /**
     * Counts the requests already printed, so each step shows only the new ones.
     */
    private SelvedexServer server;
    private int seen;
    private EventDispatcher storage;

    /**
     * Sleeps 500 ms so background work can reach the server, prints the new requests, then prints
     * each given key from storage, or null when the key is missing.
     */
    private void step(String title, String... keys) throws Exception {
        Thread.sleep(500);
        System.out.println("== " + title);
        for (SelvedexServer.Received request : server.received("/").subList(seen, server.received("/").size())) {
            // Bodies longer than 160 characters are cut to 160 and end with "...".
            String body = request.body.length() > 160 ? request.body.substring(0, 160) + "..." : request.body;
            // For /events the body is replaced by the event names of its "evts" array, in order.
            if (request.path.equals("/events")) {
                StringBuilder names = new StringBuilder("events");
                org.json.JSONArray events = new JSONObject(request.body).getJSONArray("evts");
                for (int i = 0; i < events.length(); i++) {
                    names.append(' ').append(events.getJSONObject(i).getString("event_name"));
                }
                body = names.toString();
            }
            System.out.println("   server got: " + request.method + " " + request.path + " " + body);
        }
        seen = server.received("/").size();
        for (String key : keys) {
            System.out.println("   stored " + key + " = " + storage.getString(key, null));
        }
    }

    @Test
    public void run() throws Exception {
        server = SelvedexServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // The file is created under the app's database path before the SDK starts, so the SDK
        // finds it at startup.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("abrix.v2.sql"), null);
        v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, data TEXT)");
        // One statement inserts both rows, the uuid and the registration id.
        v1.execSQL("INSERT INTO string_store VALUES ('uuid', 'v1-uuid'), ('registration_id', 'v1-token')");
        v1.execSQL("INSERT INTO events (data) VALUES ('{\"event_name\":\"v1_level_up\",\"group\":\"custom\"}')");
        v1.close();
        // The observer is added to the singleton hub before start, so it receives every link the
        // SDK passes on.
        StringObserverHub.SingletonHolder.getInstance().observers.add(link -> System.out.println("   deeplink observer told: " + link));
        // Shared by deleteUserData and restartSdk, which each report through it.
        Callback<Void> callback = new Callback<Void>() {
            @Override public void onSuccess(Void result) { System.out.println("   callback: success"); }
            @Override public void onFailure(Void result) { System.out.println("   callback: failure"); }
        };

        Selvedex sdk = Selvedex.start(app, "app-1", "secret");
        storage = ((RepositoryImpl) sdk.dataStore).storage;
        step("SDK started; the V1 database it found was migrated", StorageKeys.STRING_UUID, StorageKeys.STRING_REGISTRATION_ID);
        Robolectric.buildActivity(Activity.class).setup();
        Robolectric.buildActivity(Activity.class).setup();
        sdk.session.flushEvents();
        step("two activities started (first_open, basic_open) and flushed", StorageKeys.STRING_LAST_FIRSTOPEN_ID, StorageKeys.STRING_LAST_OPEN_ID);
        // The link carries abx_tid and abx_tracker_id next to the app's own item parameter.
        Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://shop?item=3&abx_tid=T1&abx_tracker_id=K9"))).setup();
        // While an in-app message runs, the deeplink state takes links and strips the tracking parameters.
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://cart?id=7&abx_tid=T2&abx_tracker_id=K2"));
        sdk.session.handleIntentDeeplink(intent);
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(false);
        // Prints the intent's data after handleIntentDeeplink, showing what the app receives.
        System.out.println("   intent data handed to the app: " + intent.getDataString());
        sdk.session.flushEvents();
        step("a deeplinked activity and a deeplink intent (deeplink_open twice)", StorageKeys.STRING_LAST_DEEPLINK_ID);
        sdk.session.recordEvent(new EventParams("custom", "purchase", null, 0L, 0L));
        // Sends two JSON objects under the name "stats" in one call.
        sdk.session.sendJsonData("stats", Arrays.asList(new JSONObject().put("score", 10), new JSONObject().put("score", 12)));
        sdk.session.flushEvents();
        step("custom events recorded and flushed: one batch", StorageKeys.STRING_PREV_ID);
        EventData change = new EventData();
        // The value is written with a "string:" prefix.
        change.put("nickname", "string:walter");
        sdk.session.handleUserPropertyChanged(change);
        sdk.session.flushEvents();
        step("user property changed", StorageKeys.STRING_USER_SNAPSHOT_ID);
        sdk.dataStore.requestGdprForget();
        step("forget-me requested");
        // Reads the forget-me flag and its server-sync flag straight from storage.
        System.out.println("   forget-me = " + storage.getLong(StorageKeys.LONG_GDPR_FORGETME) + ", synced = " + storage.getLong(StorageKeys.LONG_GDPR_FORGETME_SERVER_SYNC));
        sdk.session.deleteUserData("app-1", callback);
        step("user data deleted", StorageKeys.STRING_UUID, StorageKeys.STRING_APPKEY);
        System.out.println("   SDK stopped = " + storage.getBoolean(StorageKeys.BOOLEAN_IS_SDK_STOPPED));
        // Restarted with the same app key that was used for the deletion.
        sdk.session.restartSdk("app-1", callback);
        step("SDK restarted", StorageKeys.STRING_LAST_OPEN_ID);
        System.out.println("   SDK stopped = " + storage.getBoolean(StorageKeys.BOOLEAN_IS_SDK_STOPPED));
        sdk.session.handleCommand(app, "app-1", "initialize", null);
        step("handleCommand(initialize) is refused while Active (see the warning in the log)");
    }
}
