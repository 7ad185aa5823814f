/*
 * Cancels a posted notification when a broadcast with the auto-dismiss action arrives. It reads
 * the notification id from an int extra whose key is the same string as the action.
 */
package com.moengage.pushbase;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Dismisses a notification when its auto-dismiss alarm fires.
 */
public class MoEPushReceiver extends BroadcastReceiver {
    private static final String AUTO_DISMISS = "MOE_ACTION_NOTIFICATION_AUTO_DISMISS";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!AUTO_DISMISS.equals(intent.getAction())) {
            return;
        }
        // A missing extra gives the default -1, so a broadcast without an id cancels nothing.
        int notificationId = intent.getIntExtra(AUTO_DISMISS, -1);
        if (notificationId != -1) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(notificationId);
        }
    }
}
