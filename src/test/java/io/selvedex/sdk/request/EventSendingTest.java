/*
 * Tests the event pipeline below the session, with no Activity involved: EventBuilder turns
 * EventParams into an Event, numbering and linking it from counters kept in storage. EventSender
 * posts a batch to the loopback server and answers through a callback. storage is an
 * EventDispatcher over the default storage backend, primed with the app key. Builds in one test
 * share its counters, so the order of build calls decides the numbers checked. send blocks until
 * either callback fires.
 */
package io.selvedex.sdk.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import io.selvedex.sdk.component.DefaultFallbackComponent;
import io.selvedex.sdk.component.EventSender;
import io.selvedex.sdk.component.IEventSender;
import io.selvedex.sdk.component.PropertiesProvider;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.core.repository.storage.DefaultStorageBackend;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventList;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.standin.SelvedexServer;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventSendingTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private SelvedexServer server;
    private EventDispatcher storage;

    @Before
    public void setUp() throws Exception {
        server = SelvedexServer.start();
        server.clear();
        storage = new EventDispatcher(new DefaultStorageBackend(context), new DefaultFallbackComponent());
        // The app key is saved first; the common block of every batch reads it, as checked against
        // "app-1".
        storage.save(new EventMessage(StorageKeys.STRING_APPKEY, "app-1", 5, "test", true));
    }

    private Event build(EventParams params, PropertiesProvider provider) {
        // The builder reads and advances counters and the previous event id in storage, so each
        // call to build can change what the next one gets.
        EventBuilder builder = new EventBuilder(provider, storage);
        builder.event = params;
        return (Event) builder.buildEvent();
    }

    private Event build(String name) {
        return build(new EventParams("custom", name, null, 0L, 0L), new PropertiesProvider.DefaultPropertiesProvider());
    }

    /** Sends and waits for the callback; true for onSuccess. */
    private boolean send(Event... events) throws Exception {
        // An array holds the result because the anonymous callback cannot assign a local variable;
        // either callback counts the latch down, and a missing callback fails after 10 seconds.
        boolean[] success = new boolean[1];
        CountDownLatch done = new CountDownLatch(1);
        new EventSender(storage, context, new AdvertisingIdInfo(storage, context)).send(
                new EventList(new ConcurrentLinkedQueue<>(java.util.Arrays.asList(events))), new IEventSender.Callback() {
                    @Override public void onSuccess(EventList eventList) { success[0] = true; done.countDown(); }
                    @Override public void onFailure(EventList eventList) { done.countDown(); }
                });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return success[0];
    }

    @Test
    public void sendPostsCommonBlockThenEventsInOrder() throws Exception {
        Event first = build("purchase");
        // The first event's id is stored as the previous id, so the second event is built with
        // prev_id pointing at it.
        storage.save(new EventMessage(StorageKeys.STRING_PREV_ID, first.eventId, 5, "test", true));
        Event second = build("level_up");
        // Notifications are turned off through the Robolectric shadow, so the common block reports
        // notification_enabled as false.
        shadowOf(context.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        assertTrue(send(first, second));

        assertEquals(1, server.received("/events").size());
        JSONObject batch = new JSONObject(server.received("/events").get(0).body);
        assertEquals("app-1", batch.getJSONObject("common").getString("appkey"));
        assertFalse(batch.getJSONObject("common").getJSONObject("identity_info").getBoolean("notification_enabled"));
        JSONArray events = batch.getJSONArray("evts");
        assertEquals(2, events.length());
        assertEquals("purchase", events.getJSONObject(0).getString("event_name"));
        assertEquals("long:1", events.getJSONObject(0).getJSONObject("param").getString("abx:event_order_no"));
        assertEquals("long:2", events.getJSONObject(1).getJSONObject("param").getString("abx:session_order_no"));
        assertEquals(first.eventId, events.getJSONObject(1).getString("prev_id"));
    }

    @Test
    public void offlineOrForgetMeFailsWithoutPosting() throws Exception {
        Event event = build("purchase");
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        // The current network is kept so it can be restored after the null network has simulated
        // being offline.
        NetworkInfo online = manager.getActiveNetworkInfo();
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(send(event));
        shadowOf(manager).setActiveNetworkInfo(online);
        // With the forget-me flag at 1 the send fails even when online; neither attempt reaches
        // the server.
        storage.save(new EventMessage(StorageKeys.LONG_GDPR_FORGETME, 1L, 5, "test", true));
        assertFalse(send(event));
        assertEquals(0, server.received("/events").size());
    }

    @Test
    public void orderNumbersPrevIdAndEndSession() {
        // The end_session event gets no session order number but takes event order number 1, being
        // the first event built in this test.
        EventParams endSession = new EventParams("abx", "end_session", null, 0L, 5000L);
        Event end = build(endSession, new PropertiesProvider.DefaultPropertiesProvider());
        assertFalse(end.params.containsKey("abx:session_order_no"));
        assertEquals("long:1", end.params.get("abx:event_order_no"));

        storage.save(new EventMessage(StorageKeys.STRING_PREV_ID, "stored-prev", 5, "test", true));
        Event drawn = build("purchase");
        assertEquals("stored-prev", drawn.prevId);
        // The session order starts at 1 here because end_session did not take one, while the event
        // order is already 2.
        assertEquals("long:1", drawn.params.get("abx:session_order_no"));
        assertEquals("long:2", drawn.params.get("abx:event_order_no"));

        // The id, previous id, session order 7 and date-time given here are used as they are.
        EventParams given = new EventParams("id-9", "given-prev", "abx", "page", null, 7L, 8L, "2024-01-01 00:00:00.000");
        Event explicit = build(given, new PropertiesProvider.DefaultPropertiesProvider());
        assertEquals("given-prev", explicit.prevId);
        assertEquals("long:7", explicit.params.get("abx:session_order_no"));
        assertEquals("2024-01-01 00:00:00.000", explicit.eventDatetime);
        // The counter is still 2 after three builds: end_session took 1, purchase took 2, and the
        // event with explicit values left it unchanged.
        assertEquals(2L, storage.getLong(StorageKeys.LONG_EVENT_ORDER_NO));
    }

    @Test
    public void reservedAndTestPrefixedPropertyKeys() throws Exception {
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("user_id", "string:u1");
        properties.put("color", "string:red");
        // Keys with the abxwalterci_ prefix go to testUserProperties without it; user_id becomes
        // abx:user_id and other keys get c:, leaving two user properties.
        properties.put("abxwalterci_gender", "string:f");
        properties.put("abxwalterci_note", "string:x");
        Event event = build(new EventParams("custom", "purchase", null, 0L, 0L),
                () -> new EventProperties("snap-1", properties));
        assertEquals("snap-1", event.userSnapshotId);
        assertEquals("string:u1", event.userProperties.getString("abx:user_id"));
        assertEquals("string:red", event.userProperties.getString("c:color"));
        assertEquals(2, event.userProperties.length());
        assertEquals("string:f", event.testUserProperties.getString("abx:gender"));
        assertEquals("string:x", event.testUserProperties.getString("c:note"));
    }

    @Test
    public void valuesAreTaggedWithTheirType() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("s", "x");
        // The Integer 7 is tagged as long:7, so whole numbers are reported as long whatever their
        // Java type.
        values.put("l", 7);
        values.put("d", 1.5);
        values.put("b", true);
        Map<String, Object> tagged = CommonUtils.parseValueWithDataType(values, CommonUtils.FixType.PREFIX);
        assertEquals("string:x", tagged.get("s"));
        assertEquals("long:7", tagged.get("l"));
        assertEquals("double:1.5", tagged.get("d"));
        assertEquals("boolean:true", tagged.get("b"));
        // A JSONObject input is tagged the same way and comes back as a JSONObject.
        assertEquals("long:3", CommonUtils.parseValueWithDataType(new JSONObject().put("p", 3L), CommonUtils.FixType.PREFIX).getString("p"));
    }

    @Test
    public void eventThatFailsToSerializeIsDroppedFromTheBatch() throws Exception {
        // JSON has no NaN value, so the event built with this latitude fails to serialize; the
        // latitude is reset before building the second event.
        storage.save(new EventMessage(StorageKeys.DOUBLE_LOCATION_LAT, Double.NaN, 5, "test", true));
        Event broken = build("broken");
        storage.save(new EventMessage(StorageKeys.DOUBLE_LOCATION_LAT, 37.5, 5, "test", true));
        Event kept = build("kept");
        JSONObject batch = new EventBatchBuilder(new CommonModelBuilder(storage, context, new AdvertisingIdInfo(storage, context)).buildModel(),
                new EventList(new ConcurrentLinkedQueue<>(java.util.Arrays.asList(broken, kept)))).buildBatch().toJson();
        // The batch leaves the broken event out and still carries the other one.
        assertEquals(1, batch.getJSONArray("evts").length());
        assertEquals("kept", batch.getJSONArray("evts").getJSONObject(0).getString("event_name"));
    }
}
