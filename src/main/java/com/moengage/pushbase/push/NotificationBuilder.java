/*
 * Turns a parsed push payload into a NotificationCompat.Builder for the caller to post. The
 * constructor fixes the context, payload, notification id and tap intent, and every method reads
 * these shared fields. buildTextNotification also rewrites the payload's channelId before it
 * creates the builder. buildTextNotification produces the base notification with HTML-parsed text,
 * icons, colour, big-text style, sound and action buttons. buildImageNotification can then put a
 * downloaded big picture on that same builder. addClickAndClearCallbacks attaches the tap and
 * swipe-away PendingIntents, and addAutoDismissIfAny schedules an alarm tied to the notification
 * id.
 */
package com.moengage.pushbase.push;

import android.R;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.text.HtmlCompat;

import com.moe.pushlibrary.utils.MoEHelperUtils;
import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.core.SdkConfig;
import com.moengage.pushbase.MoEPushReceiver;
import com.moengage.pushbase.model.ActionButton;
import com.moengage.pushbase.model.NotificationPayload;
import com.moengage.pushbase.model.action.Action;

/**
 * @hide
 */
public class NotificationBuilder {
    /**
     * Every method reads this payload, and setUpNotificationChannel overwrites its channelId, so
     * the caller's payload object sees that change too.
     */
    private NotificationPayload notificationPayload;
    private static final String TAG = "PushBase_4.3.01_NotificationBuilder";
    private Context context;
    /**
     * Launched when the notification body is tapped; see addClickAndClearCallbacks.
     */
    private Intent actionIntent;
    /**
     * Base for every PendingIntent request code here: the content and auto-dismiss intents use it
     * directly, the delete intent ORs a constant into it, and action buttons offset it by 1000
     * plus the button index.
     */
    private int notificationId;

    NotificationBuilder(Context context, NotificationPayload payload, int notificationId,
                        Intent actionIntent) {
        this.context = context;
        this.notificationPayload = payload;
        this.notificationId = notificationId;
        this.actionIntent = actionIntent;
    }

    /**
     * Method to build a basic notification.
     */
    NotificationCompat.Builder buildTextNotification() {

        // This must run before the builder is created, because the builder constructor reads the
        // channelId that this call may replace.
        setUpNotificationChannel();

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, notificationPayload.channelId);
        builder
                .setContentTitle(
                        HtmlCompat
                                .fromHtml(notificationPayload.text.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        /* use HtmlCompat .fromHtml api to parse the html string for Android versions below Nougat*/)
                .setContentText(
                        HtmlCompat
                                .fromHtml(notificationPayload.text.message, HtmlCompat.FROM_HTML_MODE_COMPACT));

        // Subtext is set only when a summary exists, so an empty summary leaves that line off the
        // notification.
        if (!MoEUtils.isEmptyString(notificationPayload.text.summary)) {
            builder.setSubText(HtmlCompat
                    .fromHtml(notificationPayload.text.summary, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }

        setNotificationSmallIcon(builder);

        setNotificationLargeIcon(builder);

        // notificationColor holds a colour resource id, with -1 meaning none is configured, and
        // the id is resolved through the app resources before use.
        if (SdkConfig.getConfig().pushConfig.notificationColor != -1) {
            builder.setColor(context.getResources().getColor(SdkConfig.getConfig().pushConfig.notificationColor));
        }

        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle()
                .setBigContentTitle(
                        HtmlCompat
                                .fromHtml(notificationPayload.text.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
                        /* use HtmlCompat .fromHtml api to parse the html string for Android versions below Nougat*/)
                .bigText(
                        HtmlCompat
                                .fromHtml(notificationPayload.text.message, HtmlCompat.FROM_HTML_MODE_COMPACT));

        if (!MoEUtils.isEmptyString(notificationPayload.text.summary)) {
            bigText.setSummaryText(HtmlCompat
                    .fromHtml(notificationPayload.text.summary, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }

        builder.setStyle(bigText);

        if (!MoEUtils.isEmptyString(notificationPayload.sound)) {
            Uri sound = Uri
                    .parse("android.resource://" + context.getPackageName() + "/raw/" + notificationPayload
                            .sound);
            if (null != sound) {
                builder.setSound(sound);
            }
        }

        addActionButtonToNotification(builder);

        return builder;

    }

    /**
     * Builds an image notification
     */
    public NotificationCompat.Builder buildImageNotification(
            NotificationCompat.Builder builder) {

        // The image is downloaded from imageUrl and scaled for a landscape big picture; a null
        // result means no usable bitmap came back.
        Bitmap image = MoEngageNotificationUtils.scaleLandscapeBitmap(context,
                MoEHelperUtils.downloadImageBitmap(notificationPayload.imageUrl));
        /* Check if for any reason image fails to download, fallback to basic notification. */
        if (image == null) {
            // Returning the builder untouched keeps the big-text style and channel from
            // buildTextNotification, so a text notification is still shown.
            return builder;
        }

        NotificationCompat.BigPictureStyle bigPictureStyle =
                new NotificationCompat.BigPictureStyle()
                        .bigPicture(image);

        bigPictureStyle.setBigContentTitle(
                HtmlCompat
                        .fromHtml(notificationPayload.text.title, HtmlCompat.FROM_HTML_MODE_COMPACT)
                /* use HtmlCompat .fromHtml api to parse the html string for Android versions below Nougat*/);

        /*
         * Big Picture Style does not show you content text of the notification. In order to show we need to switch the
         * summary and content text. However, if there is a summary, then we should put it back again.
         *
         * After Nougat, below Html.fromHtml() is not required since content text can handle html strings natively.
         * But for removing html tags, it needs to use Html.fromHtml() here.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Nougat and later always show the message as summary text; older versions use the
            // payload summary when it is non-empty and fall back to the message otherwise.
            bigPictureStyle.setSummaryText(
                    HtmlCompat.fromHtml(notificationPayload.text.message, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else if (!MoEUtils.isEmptyString(notificationPayload.text.summary)) {
            bigPictureStyle.setSummaryText(
                    HtmlCompat.fromHtml(notificationPayload.text.summary, HtmlCompat.FROM_HTML_MODE_COMPACT));
        } else {
            bigPictureStyle.setSummaryText(
                    HtmlCompat.fromHtml(notificationPayload.text.message, HtmlCompat.FROM_HTML_MODE_COMPACT));
        }

        // Image notifications always go to the rich-content channel, replacing whatever channel
        // setUpNotificationChannel chose.
        builder.setStyle(bigPictureStyle).setChannelId("moe_rich_content");
        return builder;
    }

    /**
     * the method sets the notification small icon
     *
     * @param builder
     */
    private void setNotificationSmallIcon(NotificationCompat.Builder builder) {
        int smallIcon;
        // Below Lollipop the configured large-icon resource is used as the small icon; from
        // Lollipop on, the dedicated small icon is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            smallIcon = SdkConfig.getConfig().pushConfig.largeIcon;
        } else {
            smallIcon = SdkConfig.getConfig().pushConfig.smallIcon;
        }
        // A value of -1 means no icon is configured, and then no small icon is set on the builder.
        if (smallIcon != -1) {
            builder.setSmallIcon(smallIcon);
        }
    }

    /**
     * the method sets the bitmap large icon in notification
     *
     * @param builder
     */
    private void setNotificationLargeIcon(NotificationCompat.Builder builder) {

        // Large icons are skipped entirely below Lollipop and when the push config opts out of
        // them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }

        if (SdkConfig.getConfig().pushConfig.isLargeIconOptedOut) {
            return;
        }
        Bitmap largeIcon;
        // A payload URL takes priority and is downloaded; otherwise the configured large-icon
        // resource is decoded. Either path may yield null, which leaves the large icon unset.
        if (!MoEUtils.isEmptyString(notificationPayload.largeIconUrl)) {
            largeIcon = MoEHelperUtils.downloadImageBitmap(notificationPayload.largeIconUrl);
        } else {
            largeIcon = BitmapFactory.decodeResource(context.getResources(), SdkConfig.getConfig().pushConfig.largeIcon, null);
        }

        if (null != largeIcon) {
            builder.setLargeIcon(largeIcon);
        }
    }

    /**
     * Set up the notification channel for the notification.
     */
    private void setUpNotificationChannel() {

        // Re-notifications always use the rich-content channel and skip the channel existence
        // check below.
        if (MoEngageNotificationUtils.isReNotification(notificationPayload.payload)) {
            notificationPayload.channelId = "moe_rich_content";
            return;
        }
        // If the requested channel is not registered on the device, the default channel is used
        // instead.
        if (!MoEngageNotificationUtils.isNotificationChannelExists(context, notificationPayload.channelId)) {
            notificationPayload.channelId = "moe_default_channel";
        }
    }

    /**
     * Add action buttons to notification
     *
     * @param builder
     */
    private void addActionButtonToNotification(final NotificationCompat.Builder builder) {

        // A null or empty button list adds nothing.
        if (notificationPayload.actionButtonList == null || notificationPayload.actionButtonList.size() == 0)
            return;

        for (int i = 0; i < notificationPayload.actionButtonList.size(); i++) {
            ActionButton actionButton = notificationPayload.actionButtonList.get(i);
            // Buttons without an action are skipped, but i still counts them, so request codes
            // follow each button's position in the payload list.
            if (actionButton.action != null) {
                Intent intent;
                // A remindLater action is routed to the snooze intent, and every other action type
                // goes to the redirect intent. Both intents are built from the full payload and
                // the notification id.
                if ("remindLater".equals(actionButton.action.actionType)) {
                    intent = MoEngageNotificationUtils
                            .getIntentForSnooze(context, notificationPayload.payload, notificationId);
                } else {
                    intent = MoEngageNotificationUtils
                            .getRedirectIntent(context, notificationPayload.payload, notificationId);
                }

                // for saving this details in further steps
                intent.putExtra("moe_action_id", actionButton.actionId);
                intent.putExtra("moe_action",
                        new Action[]{actionButton.action});

                // Each button needs its own request code so that FLAG_UPDATE_CURRENT does not
                // overwrite another button's extras. With notificationId 7, the buttons at index 0
                // and 1 get 1007 and 1008.
                PendingIntent pendingIntent = PendingIntent.getActivity(context,
                        notificationId + 1000 + i,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

                builder
                        .addAction(
                                new NotificationCompat.Action(getImageResourceId(actionButton.icon),
                                        actionButton.title, pendingIntent));

            }
        }

    }

    /**
     * Resolves a drawable name to a resource id. It returns 0 for an empty name, an unknown name
     * or any lookup error, and an icon id of 0 gives the action no icon.
     */
    private int getImageResourceId(String resourceName) {
        if (MoEUtils.isEmptyString(resourceName)) {
            return 0;
        }
        try {
            // look in the app's drawables first, then in the framework's
            int resId = context.getResources()
                    .getIdentifier(resourceName, "drawable", context.getPackageName());
            if (resId > 0) {
                return resId;
            }
            // As a fallback, the static field of that name is read from android.R.drawable by
            // reflection. An unknown name throws here and ends in the catch below.
            resId = R.drawable.class.getField(resourceName).getInt(null);
            if (resId > 0) {
                return resId;
            }
        } catch (Exception e) {
            Logger.e(TAG + " getImageResourceId() : ", e);
        }
        return 0;
    }

    /**
     * Add "Click to Open" and "Clear" callback.
     */
    void addClickAndClearCallbacks(NotificationCompat.Builder builder) {

        // Swiping the notification away starts MoEPushWorker with the full payload and the
        // ACTION_NOTIFICATION_CLEARED action.
        Intent clearIntent = new Intent(context, MoEPushWorker.class);
        clearIntent.putExtras(notificationPayload.payload);
        clearIntent.setAction("ACTION_NOTIFICATION_CLEARED");
        // ORing a constant into notificationId gives the delete intent a request code that differs
        // from the content intent's, as long as those bits are not already set in the id.
        builder.setDeleteIntent(PendingIntent.getService(context,
                notificationId | 0x1f5, clearIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));

        // Tapping the notification body launches actionIntent, keyed by notificationId itself.
        builder.setContentIntent(PendingIntent.getActivity(context,
                notificationId,
                actionIntent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    void addAutoDismissIfAny() {
        // A value of -1 means the payload set no auto-dismiss time.
        if (notificationPayload.autoDismissTime == -1)
            return;
        Logger.v(TAG + " addAutoDismissIfAny() : Dismiss time: " + notificationPayload.autoDismissTime);
        Intent intent = new Intent(context, MoEPushReceiver.class);
        intent.putExtra("MOE_ACTION_NOTIFICATION_AUTO_DISMISS", notificationId);
        intent.setAction("MOE_ACTION_NOTIFICATION_AUTO_DISMISS");
        // The intent is keyed by notificationId with FLAG_UPDATE_CURRENT, so scheduling again for
        // the same id replaces the earlier alarm.
        PendingIntent operation = PendingIntent
                .getBroadcast(context, notificationId,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // autoDismissTime is treated as seconds since the epoch and multiplied by 1000, because
        // RTC_WAKEUP expects wall-clock milliseconds. The alarm fires even if the device is
        // asleep.
        alarmManager
                .set(AlarmManager.RTC_WAKEUP, notificationPayload.autoDismissTime * 1000, operation);
    }
}
