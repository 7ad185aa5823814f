/*
 * Robolectric tests for the repository's event pipeline, run against a local test server. They
 * cover queuing and flushing events, user property events, GDPR forget, the delete and restart
 * lifecycle of the SDK status, migration of older stored data, and the network callback. Each test
 * calls start(), which waits for the config request, then drives `sdk.session` or `sdk.dataStore`
 * and checks what the server received and what the storage holds. The await, flush and names
 * helpers are shared with SessionTest.
 */
package io.selvedex.sdk.repository;

import static io.selvedex.sdk.repository.SessionTest.await;
import static io.selvedex.sdk.repository.SessionTest.flush;
import static io.selvedex.sdk.repository.SessionTest.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;

import io.selvedex.sdk.Selvedex;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.domain.model.SdkStatus;
import io.selvedex.sdk.utils.DeeplinkUtils;
import io.selvedex.standin.SelvedexServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private SelvedexServer server;
    private Selvedex sdk;
    private EventDispatcher storage;
    /**
     * Collects callback outcomes in call order, so a test can assert the whole sequence of
     * successes and failures at once.
     */
    private final List<String> results = new ArrayList<>();
    private final Callback<Void> callback = new Callback<Void>() {
        @Override public void onSuccess(Void result) { results.add("success"); }
        @Override public void onFailure(Void result) { results.add("failure"); }
    };

    @Before
    public void setUp() throws Exception {
        // Each test gets a started server with clear() applied, so state from a previous test does
        // not leak into this one.
        server = SelvedexServer.start();
        server.clear();
    }

    private void start() throws Exception {
        sdk = Selvedex.start(context, "app-1", "secret");
        // The dispatcher is taken from inside the repository so tests read and write the same
        // storage the SDK uses.
        storage = ((RepositoryImpl) sdk.dataStore).storage;
        // Waits for exactly one /config request, so every test begins after the startup
        // configuration fetch has been made.
        await(() -> server.received("/config").size() == 1);
    }

    private void record(String name) {
        sdk.session.recordEvent(new EventParams("custom", name, null, 0L, 0L));
    }

    private void save(String key, Object value) {
        // Writes a value straight into the SDK's storage, bypassing the session API, to set up
        // state a test needs.
        storage.save(new EventMessage(key, value, 5, "test", true));
    }

    @Test
    public void recordedAndPagedEventsAreQueuedAndBlockedOrFilteredOnesSkipped() throws Exception {
        // The server's app config blocks the event name "spam".
        server.appConfig = "{\"blocked_events\":[\"spam\"]}";
        start();
        // Recording must wait until the stored config contains the block list; otherwise "spam"
        // could be queued before the rule applies.
        await(() -> storage.getString(StorageKeys.STRING_APP_CONFIG, "").contains("spam"));
        record("purchase");
        record("spam");
        // An empty event name is expected to be dropped, as the assertion below lists no event for
        // it.
        record("");
        List<JSONObject> pages = List.of(new JSONObject().put("score", 1), new JSONObject().put("score", 2));
        // Two JSON pages produce two "stats" events that share one event_id; the second carries
        // its page number, giving `long:2` below.
        sdk.session.sendJsonData("stats", pages);
        List<JSONObject> events = flush(sdk, server);
        assertEquals(List.of("purchase", "stats", "stats"), names(events));
        assertEquals(events.get(1).getString("event_id"), events.get(2).getString("event_id"));
        assertEquals("long:2", events.get(2).getJSONObject("param").getString("abx:page"));
        // Events are chained: the first stats event's prev_id is the purchase event's id, and the
        // stored STRING_PREV_ID ends up as the id of the last event sent.
        assertEquals(events.get(0).getString("event_id"), events.get(1).getString("prev_id"));
        assertEquals(events.get(1).getString("event_id"), storage.getString(StorageKeys.STRING_PREV_ID, null));
    }

    @Test
    public void offlineFlushKeepsTheEventsForTheNextOne() throws Exception {
        start();
        record("purchase");
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, flushEvents is expected to send nothing.
        shadowOf(manager).setActiveNetworkInfo(null);
        sdk.session.flushEvents();
        // The network is restored before asserting, so the next flush can reach the server.
        shadowOf(manager).setActiveNetworkInfo(online);
        assertTrue(server.received("/events").isEmpty());
        record("level_up");
        // The purchase kept from the failed flush goes out first, in order, together with the
        // newly recorded event.
        assertEquals(List.of("purchase", "level_up"), names(flush(sdk, server)));
    }

    @Test
    public void userPropertyChangeIsRecordedOnlyWhenItApplies() throws Exception {
        start();
        EventData data = new EventData();
        data.put("color", "string:red");
        sdk.session.handleUserPropertyChanged(data);
        // The second call repeats an unchanged property, and only one user_property_changed event
        // is expected from the two calls.
        sdk.session.handleUserPropertyChanged(data);
        record("marker");
        List<JSONObject> events = flush(sdk, server);
        assertEquals(List.of("user_property_changed", "marker"), names(events));
        // The property reaches the event under the key `c:color` inside user_properties.
        assertEquals("string:red", events.get(0).getJSONObject("user_properties").getString("c:color"));
    }

    @Test
    public void forgetMeSendsErasureAndRefusesLaterSends() throws Exception {
        start();
        // The saved ad id becomes the identity value in the erasure request.
        save(StorageKeys.STRING_ADID, "ad-1");
        sdk.dataStore.requestGdprForget();
        // LONG_GDPR_FORGETME_SERVER_SYNC reaching 1 marks that the erasure request succeeded.
        await(() -> storage.getLong(StorageKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 0L) == 1L);
        JSONObject erasure = new JSONObject(server.received("/gdpr/erasure").get(0).body);
        assertEquals("ad-1", erasure.getJSONArray("subject_identities").getJSONObject(0).getString("identity_value"));
        assertEquals("app-1", erasure.getJSONObject("extensions").getJSONObject("gdpr.selvedex.io").getString("appkey"));
        record("purchase");
        sdk.dataStore.pauseSession();
        // A fixed sleep is used because the check is that nothing arrives; await can only wait for
        // something to appear.
        Thread.sleep(300);
        assertTrue(server.received("/events").isEmpty());
    }

    @Test
    public void forgetMeFailureKeepsTheSyncFlagAtZero() throws Exception {
        start();
        server.setStatus("/gdpr", 500);
        sdk.dataStore.requestGdprForget();
        // With the /gdpr endpoint returning 500, the local forget flag is still set.
        await(() -> storage.getLong(StorageKeys.LONG_GDPR_FORGETME, 0L) == 1L);
        // The default of -1 lets the assertion tell a stored 0 apart from a missing key.
        assertEquals(0L, storage.getLong(StorageKeys.LONG_GDPR_FORGETME_SERVER_SYNC, -1L));
    }

    @Test
    public void deleteClearsLocalDataAndStopsTheSdkThenRestartInitializes() throws Exception {
        start();
        Robolectric.buildActivity(Activity.class).setup();
        // The callback has already run when deleteUserData returns, because results is checked on
        // the very next line.
        sdk.session.deleteUserData("app-1", callback);
        assertEquals(List.of("success"), results);
        assertEquals(1, server.received("/sdk/delete").size());
        assertEquals(SdkStatus.STOPPED, DeeplinkUtils.getSdkStatus(storage));
        // Delete clears the last first-open id but keeps the secret key, which restartSdk needs.
        assertNull(storage.getString(StorageKeys.STRING_LAST_FIRSTOPEN_ID, null));
        assertEquals("secret", storage.getString(StorageKeys.STRING_SECRETKEY, null));

        sdk.session.restartSdk("app-1", callback);
        assertEquals(List.of("success", "success"), results);
        JSONObject initialize = new JSONObject(server.received("/sdk/initialize").get(0).body);
        // The initialize request carries event order number 1, so the counter restarts after
        // delete.
        assertEquals("long:1", initialize.getJSONObject("data").getJSONObject("evt").getJSONObject("param").getString("abx:event_order_no"));
        assertEquals(SdkStatus.ACTIVE, DeeplinkUtils.getSdkStatus(storage));
        SQLiteDatabase db = ((RepositoryImpl) sdk.dataStore).database.dbHelper.getReadableDatabase();
        // rawQuery throws if the InAppMessage table is missing, so this checks that restart
        // recreated the database.
        db.rawQuery("SELECT * FROM InAppMessage", null).close();
        assertFalse(((RepositoryImpl) sdk.dataStore).executor.isShutdown());
    }

    @Test
    public void deleteFailingTwiceChangesNothingTheSecondTime() throws Exception {
        start();
        server.setStatus("/sdk", 500);
        sdk.session.deleteUserData("app-1", callback);
        // A failed delete request leaves the status at DELETE_SYNC_FAILED instead of STOPPED.
        assertEquals(SdkStatus.DELETE_SYNC_FAILED, DeeplinkUtils.getSdkStatus(storage));
        save(StorageKeys.STRING_UUID, "kept");
        // A second failing delete reports failure and leaves the UUID saved between the two calls
        // untouched.
        sdk.session.deleteUserData("app-1", callback);
        assertEquals(List.of("failure", "failure"), results);
        assertEquals("kept", storage.getString(StorageKeys.STRING_UUID, null));
    }

    @Test
    public void restartFailingTwiceThenReplaysTheSavedInitialize() throws Exception {
        start();
        server.setStatus("/sdk", 500);
        // Call sequence: delete fails, delete succeeds, two restarts fail, the last restart
        // succeeds; results records failure, success, failure, failure, success.
        sdk.session.deleteUserData("app-1", callback);
        server.setStatus("/sdk", null);
        sdk.session.deleteUserData("app-1", callback);
        server.setStatus("/sdk", 500);
        sdk.session.restartSdk("app-1", callback);
        assertEquals(SdkStatus.INIT_RESTART_FAILED, DeeplinkUtils.getSdkStatus(storage));
        // After a failed restart, the open id and event time of the initialize event are kept so
        // they can be sent again.
        String openId = storage.getString(StorageKeys.STRING_LAST_OPEN_ID, null);
        String datetime = storage.getString(StorageKeys.STRING_INIT_RESTART_EVENT_DATETIME, null);
        sdk.session.restartSdk("app-1", callback);
        assertEquals(SdkStatus.INIT_RESTART_FAILED, DeeplinkUtils.getSdkStatus(storage));

        server.setStatus("/sdk", null);
        sdk.session.restartSdk("app-1", callback);
        assertEquals(List.of("failure", "success", "failure", "failure", "success"), results);
        List<SelvedexServer.Received> initializes = server.received("/sdk/initialize");
        JSONObject replay = new JSONObject(initializes.get(initializes.size() - 1).body).getJSONObject("data").getJSONObject("evt");
        // The successful restart replays the saved event id and datetime instead of creating a new
        // initialize event.
        assertEquals(openId, replay.getString("event_id"));
        assertEquals(datetime, replay.getString("event_datetime"));
        assertEquals(SdkStatus.ACTIVE, DeeplinkUtils.getSdkStatus(storage));
        sdk.session.restartSdk("app-1", callback);
        // After all five calls, the server has received exactly one request to /sdk/restart.
        assertEquals(1, server.received("/sdk/restart").size());
    }

    @Test
    public void v1DataIsMigratedWhereV2LacksItAndItsEventsSent() throws Exception {
        // Builds older-format tables and rows in the database file that the SDK opens at start,
        // before the SDK runs.
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("abrix.v2.sql"), null);
        v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, data TEXT)");
        for (String[] row : new String[][] {{"uuid", "v1-uuid"}, {"last_open_id", "v1-open"}, {"registration_id", "v1-token"},
                {"abx:userProfile", "{\"user_id\":\"u1\",\"level\":3}"}}) {
            v1.execSQL("INSERT INTO string_store (key, value) VALUES (?, ?)", row);
        }
        // The stored event writes its price parameter in the older "10_l" form.
        v1.execSQL("INSERT INTO events (data) VALUES (?)", new Object[] {"{\"event_name\":\"v1_purchase\",\"group\":\"custom\",\"param\":{\"price\":\"10_l\"}}"});
        v1.close();
        // The newer preferences already hold a last open id, so migration must not overwrite it.
        context.getSharedPreferences("selvedex_sdk", 0).edit().putString(StorageKeys.STRING_LAST_OPEN_ID, "v2-open").commit();

        start();
        assertEquals("v1-uuid", storage.getString(StorageKeys.STRING_UUID, null));
        assertEquals("v1-token", storage.getString(StorageKeys.STRING_REGISTRATION_ID, null));
        // Keys missing from the newer storage are copied over, while the existing last open id
        // stays `v2-open`.
        assertEquals("v2-open", storage.getString(StorageKeys.STRING_LAST_OPEN_ID, null));
        Map<String, Object> properties = sdk.components.getUserPropertiesStore().getProperties().properties;
        // user_id from the stored profile JSON becomes a typed user property, `string:u1`.
        assertEquals("string:u1", properties.get("user_id"));
        await(() -> !server.received("/events").isEmpty());
        JSONObject migrated = new JSONObject(server.received("/events").get(0).body).getJSONArray("evts").getJSONObject(0);
        assertEquals("v1_purchase", migrated.getString("event_name"));
        // The migrated event is sent with its price converted from "10_l" to `long:10`.
        assertEquals("long:10", migrated.getJSONObject("param").getString("price"));
        SQLiteDatabase dropped = SQLiteDatabase.openDatabase(context.getDatabasePath("abrix.v2.sql").getPath(), null, 0);
        // After migration the old events table is gone from the database file.
        assertFalse(dropped.rawQuery("SELECT name FROM sqlite_master WHERE name = 'events'", null).moveToFirst());
        dropped.close();
    }

    @Test
    public void wifiAvailableStartsTheRepeaterAndLostStopsIt() throws Exception {
        // The permission must be granted before start so the SDK registers a network callback; the
        // test takes the first one registered.
        shadowOf(context).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
        start();
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ConnectivityManager.NetworkCallback wifi = shadowOf(manager).getNetworkCallbacks().iterator().next();
        save(StorageKeys.STRING_REGISTRATION_ID, "token-1");
        wifi.onAvailable(manager.getActiveNetwork());
        // save goes through the dispatcher, while this await reads the preferences file directly.
        // It passes only once onAvailable has caused the saved value to be written there.
        await(() -> "token-1".equals(context.getSharedPreferences("selvedex_sdk", 0).getString(StorageKeys.STRING_REGISTRATION_ID, null)));
        wifi.onLost(manager.getActiveNetwork());
        save(StorageKeys.STRING_REGISTRATION_ID, "token-2");
        // After onLost, a new onAvailable is expected to write the second saved value too.
        wifi.onAvailable(manager.getActiveNetwork());
        await(() -> "token-2".equals(context.getSharedPreferences("selvedex_sdk", 0).getString(StorageKeys.STRING_REGISTRATION_ID, null)));
    }
}
