/*
 * Robolectric tests that start the SDK against the loopback recording server, then drive it the
 * way an app would: real Activity launches, deeplink intents, a restart and direct commands. They
 * check the events that reach "/events" and the values left in the repository's storage. setUp
 * empties the server's records and resets the shared observer hub and push flag. Without that
 * reset, a deeplink list or a pushOpened flag left by one test would leak into the next. The
 * helpers await, sentSince and flush poll the server for new event batches.
 */
package io.selvedex.sdk.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.Selvedex;
import io.selvedex.sdk.component.PushCache;
import io.selvedex.sdk.component.StringObserverHub;
import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.core.SdkManager;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.standin.SelvedexServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private SelvedexServer server;
    private Selvedex sdk;
    /**
     * Collects every string the observer hub hands to its observers; setUp registers
     * deeplinks::add, so a test can check which deeplinks reached the app.
     */
    private final List<String> deeplinks = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // start creates the server only once and returns the same instance after that, so clear()
        // is what drops the requests recorded by earlier tests.
        server = SelvedexServer.start();
        server.clear();
        // Cleared before adding, otherwise the hub would still hold the lists of earlier tests
        // alongside this one.
        StringObserverHub.SingletonHolder.getInstance().observers.clear();
        StringObserverHub.SingletonHolder.getInstance().observers.add(deeplinks::add);
        // Reset so that a push open set by an earlier test does not turn this test's next launch
        // into a push_open.
        PushCache.PushHolder.getInstance().pushOpened.set(false);
    }

    /**
     * Polls at most 200 times with 25 ms sleeps, about 5 seconds, then asserts once more, so a
     * condition that never holds fails the test instead of letting it continue.
     */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The events of the batches received since the given number of batches. */
    static List<JSONObject> sentSince(SelvedexServer server, int batches) throws Exception {
        // The first batches entries are skipped: with 3 batches received and batches = 1, the
        // events of the 2nd and 3rd batches come back in arrival order; a body without an "evts"
        // array throws JSONException.
        List<JSONObject> events = new ArrayList<>();
        List<SelvedexServer.Received> received = server.received("/events");
        for (SelvedexServer.Received batch : received.subList(batches, received.size())) {
            JSONArray evts = new JSONObject(batch.body).getJSONArray("evts");
            for (int i = 0; i < evts.length(); i++) {
                events.add(evts.getJSONObject(i));
            }
        }
        return events;
    }

    /** Flushes and returns the events sent since the last flush. */
    static List<JSONObject> flush(Selvedex sdk, SelvedexServer server) throws Exception {
        // Counted before flushing so only batches caused by this flush are returned; if
        // flushEvents sends nothing, await fails after about 5 seconds.
        int before = server.received("/events").size();
        sdk.session.flushEvents();
        await(() -> server.received("/events").size() > before);
        return sentSince(server, before);
    }

    static List<String> names(List<JSONObject> events) throws Exception {
        List<String> names = new ArrayList<>();
        for (JSONObject event : events) {
            names.add(event.getString("event_name"));
        }
        return names;
    }

    private String stored(String key) {
        // A missing key gives null; the cast assumes the SDK's dataStore is a RepositoryImpl.
        return ((RepositoryImpl) sdk.dataStore).storage.getString(key, null);
    }

    private Activity open(String uri) {
        // A null uri gives an intent with no data, a plain launch; setup() runs the activity
        // through its lifecycle, which is what lets the SDK see an app open.
        Intent intent = uri == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        return Robolectric.buildActivity(Activity.class, intent).setup().get();
    }

    @Test
    public void startAppliesTheAppConfigAndHandsTheStateOn() throws Exception {
        // Set before start so the first config request already gets these values.
        server.appConfig = "{\"max_property_keys\":7,\"blocked_events\":[\"spam\"],\"in_app_message_active\":1}";
        sdk = Selvedex.start(context, "app-1", "secret");
        RepositoryImpl repository = (RepositoryImpl) sdk.dataStore;
        // The config is fetched and applied off the test thread, so the test waits for the request
        // and for the stored in-app flag before checking the SdkManager values.
        await(() -> server.received("/config/app-1.json").size() == 1);
        await(() -> repository.storage.getLong(StorageKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) == 1L);
        assertEquals(7, SdkManager.SingletonHolder.getInstance().maxPropertyKeys);
        assertTrue(SdkManager.SingletonHolder.getInstance().isBlocked("spam", "custom"));
        assertTrue(sdk.components.getSessionState().sessionStateListeners.contains(sdk.session));
        assertNotNull(sdk.components.getSessionState().sessionId);
    }

    @Test
    public void firstOpenThenBasicPushAndEndSessionOnTheNextStart() throws Exception {
        sdk = Selvedex.start(context, "app-1", "secret");
        ((RepositoryImpl) sdk.dataStore).storage.save(new EventMessage(StorageKeys.STRING_ADID, "ad-1", 5, "test", true));
        server.deferredDeeplink = "{\"deeplink\":\"myapp://promo\"}";
        // The first launch yields first_open and the second basic_open; the third, with pushOpened
        // set, yields push_open.
        open(null);
        open(null);
        PushCache.PushHolder.getInstance().pushOpened.set(true);
        PushCache.PushHolder.getInstance().pushData.put("campaign", "string:p1");
        open(null);
        assertEquals(List.of("first_open", "basic_open", "push_open"), names(flush(sdk, server)));
        // Handling the push open clears the flag, so a later launch is a basic open again.
        assertFalse(PushCache.PushHolder.getInstance().pushOpened.get());
        await(() -> deeplinks.contains("myapp://promo"));
        assertTrue(server.received("/deferred").get(0).body.contains("\"adid\":\"ad-1\""));
        assertNotNull(sdk.components.getSessionContext().timer);

        // Remembered before the restart, because the end_session sent after the next start must
        // carry this old session id.
        String firstSession = stored(StorageKeys.STRING_LAST_CREATED_SESSION_ID);
        int batches = server.received("/events").size();
        sdk = Selvedex.start(context, "app-1", "secret");
        open(null);
        sdk.session.flushEvents();
        // Waits for two new batches and compares sorted names, so the check does not depend on
        // which batch carries which event or in what order they arrive.
        await(() -> server.received("/events").size() >= batches + 2);
        List<JSONObject> events = sentSince(server, batches);
        assertEquals(List.of("basic_open", "end_session"), names(events).stream().sorted().collect(java.util.stream.Collectors.toList()));
        for (JSONObject event : events) {
            if (event.getString("event_name").equals("end_session")) {
                assertEquals(firstSession, event.getString("session_id"));
            }
        }
    }

    @Test
    public void deeplinkOpensOnceAndIsStrippedFromTheIntent() throws Exception {
        sdk = Selvedex.start(context, "app-1", "secret");
        // The plain launch uses up first_open, so the deeplink launch that follows is reported as
        // deeplink_open.
        open(null);
        open("myapp://shop?item=3&abx_tid=T1&abx_tracker_id=K9");
        // Launching again with the same deeplink gives only basic_open: the deeplink is counted
        // once.
        open("myapp://shop?item=3&abx_tid=T1&abx_tracker_id=K9");
        List<JSONObject> events = flush(sdk, server);
        assertEquals(List.of("first_open", "deeplink_open", "basic_open"), names(events));
        assertEquals(events.get(1).getString("event_id"), stored(StorageKeys.STRING_LAST_DEEPLINK_ID));
        // Tracking parameter values are sent with a type prefix, here "string:".
        assertEquals("string:K9", events.get(1).getJSONObject("param").getString("abx_tracker_id"));
        assertTrue(deeplinks.contains("myapp://shop?item=3&abx_tid=T1&abx_tracker_id=K9"));

        // While an in-app message runs, deeplinks go through the deeplink state, which also
        // strips the tracking parameters from the intent.
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(true);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://cart?a=1&abx_tid=T2&b=2"));
        sdk.session.handleIntentDeeplink(intent);
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(false);
        // Only abx_tid is removed; a=1 and b=2 keep their order.
        assertEquals("myapp://cart?a=1&b=2", intent.getDataString());
        assertEquals(List.of("deeplink_open"), names(flush(sdk, server)));

        // Cleared so the check below only sees what this one call logs for a URI without tracking
        // parameters.
        ShadowLog.clear();
        sdk.session.handleIntentDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://cart?a=1")));
        assertTrue(ShadowLog.getLogsForTag("Selvedex").stream().anyMatch(log -> log.msg.contains("no selvedex deeplink parameter")));
    }

    @Test
    public void trackingParametersAreRemovedInEachPosition() throws Exception {
        sdk = Selvedex.start(context, "app-1", "secret");
        // Each pair is an input deeplink and the expected data string after stripping: parameter
        // first, last, alone, in the middle, and both tracking parameters together.
        String[][] cases = {
                {"myapp://p?abx_tid=T1&a=1", "myapp://p?a=1"},
                {"myapp://p?a=1&abx_tid=T2", "myapp://p?a=1"},
                {"myapp://p?abx_tid=T3", "myapp://p"},
                {"myapp://p?a=1&abx_tracker_id=K1&b=2", "myapp://p?a=1&b=2"},
                {"myapp://p?abx_tid=T4&abx_tracker_id=K2", "myapp://p"},
                // Other parameters stay encoded; values are matched as text, not as patterns.
                {"myapp://p?q=a%26b&abx_tid=T5", "myapp://p?q=a%26b"},
                {"myapp://p?a=1&abx_tid=T(6&abx_tracker_id=K[3&b=2", "myapp://p?a=1&b=2"},
        };
        // The flag routes deeplinks through the deeplink state, which does the stripping; finally
        // clears it, since this singleton is shared with other tests.
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(true);
        try {
            for (String[] deeplink : cases) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink[0]));
                sdk.session.handleIntentDeeplink(intent);
                // The input is passed as the assertion message, so a failure names the case.
                assertEquals(deeplink[0], deeplink[1], intent.getDataString());
            }
        } finally {
            AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(false);
        }
    }

    @Test
    public void commandsInitializeRejectedMessageSavedAndShutdown() throws Exception {
        sdk = Selvedex.start(context, "app-1", "secret");
        ShadowLog.clear();
        sdk.session.handleCommand(context, "app-1", "initialize", null);
        assertTrue(ShadowLog.getLogsForTag("Selvedex").stream().anyMatch(log -> log.msg.contains("initialize")));
        sdk.session.sendMessage(new EventMessage(StorageKeys.STRING_REGISTRATION_ID, "token-1", 5, "test", true));
        assertEquals("token-1", stored(StorageKeys.STRING_REGISTRATION_ID));
        // After shutdown the repository's executor reports shut down.
        sdk.dataStore.shutdown();
        assertTrue(((RepositoryImpl) sdk.dataStore).executor.isShutdown());
    }
}
