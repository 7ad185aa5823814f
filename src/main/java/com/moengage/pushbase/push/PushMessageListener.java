package com.moengage.pushbase.push;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.moengage.core.MoEUtils;
import com.moengage.pushbase.model.NotificationPayload;
import com.moengage.pushbase.repository.PushDAO;

/**
 * Logs push impressions and builds and posts the notifications.
 */
public class PushMessageListener {

    public void logCampaignImpression(Context context, Bundle payload) {
        PushDAO.getInstance().addEvent(context, "NOTIFICATION_RECEIVED_MOE", payload);
    }

    /**
     * Posts the payload under a new notification id, with its image when it has one, and sets
     * its auto-dismiss alarm. Returns the id.
     */
    public int showNotification(Context context, NotificationPayload payload) {
        // The id is taken first because the redirect intent carries it.
        int notificationId = PushDAO.getInstance().getNextNotificationId(context);
        Intent actionIntent =
                MoEngageNotificationUtils.getRedirectIntent(context, payload.payload, notificationId);
        NotificationBuilder notificationBuilder =
                new NotificationBuilder(context, payload, notificationId, actionIntent);
        NotificationCompat.Builder builder = notificationBuilder.buildTextNotification();
        // An absent or empty image URL keeps the plain text notification.
        if (!MoEUtils.isEmptyString(payload.imageUrl)) {
            builder = notificationBuilder.buildImageNotification(builder);
        }
        // Callbacks are added after the style is chosen, so they land on the builder that is
        // actually posted.
        notificationBuilder.addClickAndClearCallbacks(builder);
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .notify(notificationId, builder.build());
        // Runs after notify, so the alarm refers to a notification already posted.
        notificationBuilder.addAutoDismissIfAny();
        return notificationId;
    }
}
