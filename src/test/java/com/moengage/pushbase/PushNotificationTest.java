/*
 * Robolectric tests for push notifications. Each test sets a small icon and accent colour in the
 * SDK config and serves a PNG from a local HTTP server. Payload Bundles are driven through the
 * push worker service, and the tests inspect the posted Notification, its pending intents and its
 * alarms. Other tests run the impression and click logging tasks directly and read the stored
 * events, inbox entries and traffic source back through PushDAO. Each test gets a fresh server on
 * a free port, which the @After method stops.
 */
package com.moengage.pushbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;

import com.moengage.core.SdkConfig;
import com.moengage.core.executor.TaskProcessor;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.task.LogNotificationClickTask;
import com.moengage.pushbase.push.task.LogNotificationImpressionTask;
import com.moengage.pushbase.push.task.MoEPushWorkerTask;
import com.moengage.pushbase.repository.PushDAO;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushNotificationTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);
    private HttpServer imageServer;

    @Before
    public void configure() throws Exception {
        // Android rejects a notification without a small icon, so one is set before any are built.
        // The colour is the value the text test reads back.
        SdkConfig.getConfig().pushConfig.smallIcon = android.R.drawable.ic_dialog_info;
        SdkConfig.getConfig().pushConfig.notificationColor = android.R.color.holo_blue_dark;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 x 20 PNG is encoded once and served for every request to /image.png.
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which the tests read back with
        // getAddress().getPort() when they build image URLs.
        imageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /image.png has a handler, so the server answers any other path, such as
        // /missing.png, with an error status.
        imageServer.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        imageServer.start();
    }

    @After
    public void stopServer() {
        imageServer.stop(0);
    }

    private Bundle payload(String campaignId) {
        Bundle payload = new Bundle();
        payload.putString("gcm_campaign_id", campaignId);
        // The title carries HTML bold tags, which the text test expects to be stripped to "Sale".
        payload.putString("gcm_title", "<b>Sale</b>");
        payload.putString("gcm_alert", "Half price today");
        return payload;
    }

    /** Starts the worker as the system would, then waits for the queued tasks. */
    private Notification showThroughWorker(Bundle payload) throws Exception {
        // The intent carries the SHOW_NOTIFICATION action and the payload extras. The service is
        // created and given one start command.
        Intent intent = new Intent(context, MoEPushWorker.class).setAction("SHOW_NOTIFICATION").putExtras(payload);
        Robolectric.buildService(MoEPushWorker.class, intent).create().startCommand(0, 1);
        // get() blocks until this extra task has run.
        TaskProcessor.getInstance().addTask(new MoEPushWorkerTask(context, "", null)).get();
        assertEquals(1, manager.getActiveNotifications().length);
        return manager.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void workerShowsTextNotificationAndAutoDismissRemovesIt() throws Exception {
        Bundle payload = payload("c1");
        // An unknown channel id ends up on moe_default_channel, as checked below.
        payload.putString("moe_channel_id", "no_such_channel");
        payload.putString("gcm_subtext", "Shoes");
        // The dismiss time is in seconds, one minute ahead. It schedules the alarm that is fired
        // at the end of the test.
        payload.putString("moe_auto_dismiss", String.valueOf(System.currentTimeMillis() / 1000 + 60));
        // Three actions are sent, but only two become notification actions: the third, which has
        // no action_type, is left out.
        payload.putString("gcm_actions", "[{\"action_id\":\"a1\",\"action_title\":\"Open\",\"action_type\":\"navigate\"},"
                + "{\"action_id\":\"a2\",\"action_title\":\"Later\",\"action_icon\":\"ic_popup_reminder\",\"action_type\":\"remindLater\"},"
                + "{\"action_id\":\"a3\",\"action_title\":\"None\"}]");
        Notification notification = showThroughWorker(payload);

        assertEquals("Sale", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Half price today", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Shoes", notification.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("moe_default_channel", notification.getChannelId());
        assertEquals(context.getColor(android.R.color.holo_blue_dark), notification.color);
        // Without an image, the text uses the big-text style.
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals(2, notification.actions.length);
        // The remindLater action carries moe_snooze and its own action id, while the navigate
        // action has no snooze extra.
        Intent later = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertTrue(later.getBooleanExtra("moe_snooze", false));
        assertEquals("a2", later.getStringExtra("moe_action_id"));
        assertFalse(shadowOf(notification.actions[0].actionIntent).getSavedIntent().hasExtra("moe_snooze"));
        // A tap opens with the campaign id. Clearing goes back to the worker with
        // ACTION_NOTIFICATION_CLEARED.
        assertEquals("c1", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("gcm_campaign_id"));
        Intent cleared = shadowOf(notification.deleteIntent).getSavedIntent();
        assertEquals("ACTION_NOTIFICATION_CLEARED", cleared.getAction());
        assertEquals(MoEPushWorker.class.getName(), cleared.getComponent().getClassName());

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        // Firing the scheduled alarm by hand and then idling the main looper runs the
        // auto-dismiss, which removes the notification.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void imagePayloadGetsBigPictureOnRichChannel() throws Exception {
        Bundle payload = payload("c2");
        // This points at the served PNG, so the download succeeds and the notification gets the
        // big-picture style on moe_rich_content.
        payload.putString("gcm_image_url", "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/image.png");
        Notification notification = showThroughWorker(payload);
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("moe_rich_content", notification.getChannelId());
    }

    @Test
    public void failedImageDownloadKeepsTextNotification() throws Exception {
        Bundle payload = payload("c3");
        // No handler serves /missing.png, so the download fails. The notification still shows, as
        // big text on the default channel.
        payload.putString("gcm_image_url", "http://127.0.0.1:" + imageServer.getAddress().getPort() + "/missing.png");
        Notification notification = showThroughWorker(payload);
        assertEquals(Notification.BigTextStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("moe_default_channel", notification.getChannelId());
    }

    @Test
    public void reNotificationGoesToRichChannel() throws Exception {
        Bundle payload = payload("c4");
        // A re-notification with no image also uses the rich channel.
        payload.putString("moe_re_notify", "true");
        assertEquals("moe_rich_content", showThroughWorker(payload).getChannelId());
    }

    @Test
    public void payloadWithoutCampaignIdOrTaskTypeShowsNothing() throws Exception {
        // With an empty campaign id, neither the helper nor the worker task posts anything, and
        // the task also reports failure.
        MoEPushHelper.getInstance().handlePushPayload(context, payload(""));
        assertEquals(0, manager.getActiveNotifications().length);
        assertFalse(new MoEPushWorkerTask(context, "", payload("c5")).execute().isSuccess());
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void impressionLoggedOncePerCampaignAndClickRecordsTrafficSource() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("gcm_campaign_id", "c6");
        assertTrue(new LogNotificationImpressionTask(context, data).execute().isSuccess());
        // A second impression for the same campaign fails and adds no event, so the list still
        // holds one entry.
        assertFalse(new LogNotificationImpressionTask(context, data).execute().isSuccess());
        JSONArray events = PushDAO.getInstance().getEntries(context, PushDAO.EVENTS);
        assertEquals(1, events.length());
        assertEquals("NOTIFICATION_RECEIVED_MOE", events.getJSONObject(0).getString("event"));
        // The impression also writes one inbox entry.
        assertEquals(1, PushDAO.getInstance().getEntries(context, PushDAO.INBOX).length());

        // utm_source on the click intent becomes the stored traffic source, with the campaign id
        // taken from the payload.
        Intent click = new Intent().putExtras(payload("c6")).putExtra("utm_source", "spring_sale");
        assertTrue(new LogNotificationClickTask(context, click).execute().isSuccess());
        // A click with an empty campaign id fails and adds no event, so only the click above joins
        // the list.
        assertFalse(new LogNotificationClickTask(context, new Intent().putExtras(payload(""))).execute().isSuccess());
        events = PushDAO.getInstance().getEntries(context, PushDAO.EVENTS);
        assertEquals(2, events.length());
        assertEquals("NOTIFICATION_CLICKED_MOE", events.getJSONObject(1).getString("event"));
        assertEquals("spring_sale", PushDAO.getInstance().getTrafficSource(context).source);
        assertEquals("c6", PushDAO.getInstance().getTrafficSource(context).campaignId);
    }
}
