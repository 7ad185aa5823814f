package com.moengage.pushbase.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import com.moengage.pushbase.repository.PushDAO;

/**
 * Notification helpers: channels, images, click and snooze intents, click logging and the inbox.
 */
public class MoEngageNotificationUtils {

    private MoEngageNotificationUtils() {
    }

    /**
     * Scales a landscape image down to the screen width, keeping its aspect; null stays null.
     */
    static Bitmap scaleLandscapeBitmap(Context context, Bitmap bitmap) {
        // Portrait and square images come back unchanged.
        if (bitmap == null || bitmap.getWidth() <= bitmap.getHeight()) {
            return bitmap;
        }
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        if (bitmap.getWidth() <= screenWidth) {
            return bitmap;
        }
        // The height scales by the same ratio. On a 1080 px wide screen, a 2000x1000 image becomes
        // 1080x540. Multiplying before dividing keeps the integer result exact.
        int height = bitmap.getHeight() * screenWidth / bitmap.getWidth();
        return Bitmap.createScaledBitmap(bitmap, screenWidth, height, true);
    }

    /**
     * True for a payload that repeats an earlier notification ("moe_re_notify").
     */
    static boolean isReNotification(Bundle payload) {
        // Only "true", in any case, counts. An absent key gives false.
        return Boolean.parseBoolean(payload.getString("moe_re_notify"));
    }

    static boolean isNotificationChannelExists(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Before API 26 there are no channels, so every id counts as existing.
            return true;
        }
        return channelId != null && context.getSystemService(NotificationManager.class)
                .getNotificationChannel(channelId) != null;
    }

    /**
     * Opens the app's launch activity with the payload, marked as a snooze ("moe_snooze").
     */
    static Intent getIntentForSnooze(Context context, Bundle payload, int notificationId) {
        // Carries the same extras as a click, plus the snooze flag.
        return getRedirectIntent(context, payload, notificationId).putExtra("moe_snooze", true);
    }

    /**
     * Opens the app's launch activity with the payload and the notification id.
     */
    static Intent getRedirectIntent(Context context, Bundle payload, int notificationId) {
        // Setting the package limits the launcher intent to this app's own launch activity.
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName())
                .putExtras(payload)
                .putExtra("gcm_notificationId", notificationId);
    }

    public static void logNotificationClick(Context context, Intent intent) {
        // Records the click with every extra of the intent as an attribute.
        PushDAO.getInstance().addEvent(context, "NOTIFICATION_CLICKED_MOE", intent.getExtras());
    }

    /**
     * Keeps the payload in the inbox unless it asks not to be ("moe_inbox_disabled").
     */
    public static void addNotificationToInboxIfRequired(Context context, Bundle payload) {
        // An absent key or any value other than "true" keeps the payload in the inbox.
        if (!Boolean.parseBoolean(payload.getString("moe_inbox_disabled"))) {
            PushDAO.getInstance().addToInbox(context, payload);
        }
    }
}
