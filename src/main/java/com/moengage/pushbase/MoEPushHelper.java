package com.moengage.pushbase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.pushbase.model.NotificationPayload;
import com.moengage.pushbase.push.PushMessageListener;

/**
 * The push module's entry: shows the push messages of this SDK.
 */
public class MoEPushHelper {
    private static final String TAG = "PushBase_4.3.01_MoEPushHelper";
    private static final MoEPushHelper INSTANCE = new MoEPushHelper();
    private final PushMessageListener messageListener = new PushMessageListener();

    public static MoEPushHelper getInstance() {
        return INSTANCE;
    }

    public PushMessageListener getMessageListener() {
        return messageListener;
    }

    /**
     * Shows the payload as a notification; a payload without a campaign id is not this SDK's and
     * is ignored. Downloads images: call off the main thread.
     */
    public void handlePushPayload(Context context, Bundle payload) throws Exception {
        // The campaign id marks a payload as this SDK's. A null bundle or a missing or empty id
        // stops here, before any channel is created.
        if (payload == null || MoEUtils.isEmptyString(payload.getString("gcm_campaign_id", ""))) {
            Logger.v(TAG + " handlePushPayload() : Not a MoEngage payload, ignoring.");
            return;
        }
        // Both channels are created before posting so they exist on Android O and later. Repeating
        // this on each push is harmless.
        createChannel(context, "moe_default_channel", "General");
        createChannel(context, "moe_rich_content", "Rich content");
        messageListener.showNotification(context, new NotificationPayload(payload));
    }

    /**
     * Creating an existing channel changes nothing.
     */
    private static void createChannel(Context context, String channelId, String name) {
        // Notification channels exist only from API 26, so older versions need none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT));
    }
}
