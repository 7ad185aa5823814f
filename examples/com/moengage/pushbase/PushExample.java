/*
 * Drives the push pipeline in a Robolectric app. It sets the icon and colour on the SdkConfig
 * singleton and serves a generated PNG from a local HTTP server. It then starts MoEPushWorker with
 * two SHOW_NOTIFICATION payloads, waits on TaskProcessor, and prints the active notifications.
 * Next it fires the next scheduled alarm and prints the notifications again. Finally it runs the
 * impression and click tasks and reads the events, inbox and traffic source back from PushDAO.
 */
package com.moengage.pushbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.moengage.core.SdkConfig;
import com.moengage.core.executor.TaskProcessor;
import com.moengage.pushbase.push.MoEPushWorker;
import com.moengage.pushbase.push.task.LogNotificationClickTask;
import com.moengage.pushbase.push.task.LogNotificationImpressionTask;
import com.moengage.pushbase.push.task.MoEPushWorkerTask;
import com.moengage.pushbase.repository.PushDAO;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;

/** Shows two push messages through MoEPushWorker, dismisses one, and logs an impression and a click. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushExample {
    /**
     * Robolectric's Application, shared by the worker, the tasks and PushDAO.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = context.getSystemService(NotificationManager.class);

    @Test
    public void run() throws Exception {
        // PushConfig fields start at -1, which means not configured. They are set here before any
        // payload reaches the worker.
        SdkConfig.getConfig().pushConfig.smallIcon = android.R.drawable.ic_dialog_info;
        SdkConfig.getConfig().pushConfig.notificationColor = android.R.color.holo_green_dark;

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 600x300 ARGB bitmap is encoded as PNG. PNG is lossless, so the quality value 100
        // has no effect.
        Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which the image URL reads back later. A backlog
        // of 0 means the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", exchange -> {
            // The declared length equals the PNG byte count, so the body is sent with a fixed
            // length.
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();

        Bundle text = new Bundle();
        text.putString("gcm_campaign_id", "spring-1");
        text.putString("gcm_title", "Spring <b>sale</b>");
        text.putString("gcm_alert", "Everything half price until Sunday");
        text.putString("gcm_subtext", "Shoes");
        // The value is epoch seconds one hour ahead. For example, 1,700,000,000,000 ms divides by
        // 1000 to 1,700,000,000, and adding 3600 gives 1,700,003,600.
        text.putString("moe_auto_dismiss", String.valueOf(System.currentTimeMillis() / 1000 + 3600));
        // A JSON array with two actions, each carrying an id, a title and a type.
        text.putString("gcm_actions", "[{\"action_id\":\"shop\",\"action_title\":\"Shop now\",\"action_type\":\"navigate\"},"
                + "{\"action_id\":\"later\",\"action_title\":\"Remind me\",\"action_type\":\"remindLater\"}]");
        Bundle image = new Bundle();
        image.putString("gcm_campaign_id", "spring-2");
        image.putString("gcm_title", "New arrivals");
        image.putString("gcm_alert", "See what just came in");
        // Points the image payload at the server's /banner.png handler on the port it was given.
        image.putString("gcm_image_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");

        for (Bundle payload : new Bundle[] {text, image}) {
            Intent intent = new Intent(context, MoEPushWorker.class).setAction("SHOW_NOTIFICATION").putExtras(payload);
            // A fresh service is created for each payload and receives one startCommand with flags
            // 0 and start id 1.
            Robolectric.buildService(MoEPushWorker.class, intent).create().startCommand(0, 1);
        }
        // TaskProcessor runs non-synchronous tasks on one thread in the order they were added.
        // Waiting on this Future therefore also waits for any such task queued before it.
        TaskProcessor.getInstance().addTask(new MoEPushWorkerTask(context, "", null)).get();
        // Stopped only after the wait above, so an image download requested during that work can
        // still reach the server.
        server.stop(0);
        printNotifications();

        System.out.println("Auto-dismiss alarm fires");
        // Robolectric's shadow records scheduled alarms, and sending the PendingIntent of the next
        // one delivers it immediately.
        shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        // Runs whatever the delivered alarm posted to the main looper before the notifications are
        // listed again.
        shadowOf(Looper.getMainLooper()).idle();
        printNotifications();

        // The same campaign id is logged twice in a row, so the two results show how a repeated
        // impression is treated.
        System.out.println("Impression task, twice: "
                + new LogNotificationImpressionTask(context, Collections.singletonMap("gcm_campaign_id", "spring-1")).execute().isSuccess()
                + ", " + new LogNotificationImpressionTask(context, Collections.singletonMap("gcm_campaign_id", "spring-1")).execute().isSuccess());
        // The click intent carries the whole text payload plus utm_source and utm_medium extras.
        Intent click = new Intent().putExtras(text).putExtra("utm_source", "newsletter").putExtra("utm_medium", "push");
        System.out.println("Click task: " + new LogNotificationClickTask(context, click).execute().isSuccess());
        // toString(2) prints the stored entries indented by two spaces.
        System.out.println("Events: " + PushDAO.getInstance().getEntries(context, PushDAO.EVENTS).toString(2));
        System.out.println("Inbox: " + PushDAO.getInstance().getEntries(context, PushDAO.INBOX));
        System.out.println("Traffic source: " + PushDAO.getInstance().getTrafficSource(context).source
                + " / " + PushDAO.getInstance().getTrafficSource(context).medium);
    }

    /**
     * Prints the count, then one line per active notification with its id, title, text, style
     * template, channel and action titles.
     */
    private void printNotifications() {
        System.out.println(manager.getActiveNotifications().length + " notification(s) shown");
        for (StatusBarNotification posted : manager.getActiveNotifications()) {
            Notification n = posted.getNotification();
            StringBuilder actions = new StringBuilder();
            // The null check sits in the loop condition, so a notification without actions prints
            // an empty [].
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                // A comma goes after every title except the last one. For example, two actions
                // print as "Shop now, Remind me".
                actions.append(n.actions[i].title).append(i + 1 < n.actions.length ? ", " : "");
            }
            System.out.println("  #" + posted.getId() + " \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + "\" \"" + n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\" style "
                    + n.extras.getString(Notification.EXTRA_TEMPLATE) + ", channel " + n.getChannelId()
                    + ", actions [" + actions + "]");
        }
    }
}
