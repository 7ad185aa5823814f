/*
 * Declares the factory contract for showing an in-app message, the string constants that message
 * fields are compared against, and the click listener that carries out a button's action. Each
 * enum maps a constant to the exact string stored in messages, so a value that matches none falls
 * through every check. ButtonClickListener.onClick performs the action (dismissing the dialog,
 * opening a URL, or marking the campaign unavailable for today) and clears the shared shown flag
 * for closing actions. It then runs the caller's callback and reports the action to ActionTracker.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.ActionTracker;
import io.selvedex.sdk.core.AppStateManager;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public interface InAppMessageFactory {
    /**
     * In FullScreenMessageFactory this returns before the dialog exists and delivers it later
     * through the observer, or null once it closes.
     */
    void show(final Activity activity, final InAppMessage message, final IObserver<InAppMessageDialog> observer);

    enum MessageLayout {
        IMAGE("image"),
        IMAGE_AND_TEXT("image_and_text"),
        TEXT("text");

        final String layoutName;

        MessageLayout(String layoutName) {
            this.layoutName = layoutName;
        }
    }

    /**
     * WEBLINK is the only action that leaves the dialog open; the other four dismiss it and reset
     * the shown flag.
     */
    enum ButtonAction {
        CLOSE("close"),
        DEEPLINK_AND_CLOSE("deeplink_and_close"),
        WEBLINK("weblink"),
        WEBLINK_AND_CLOSE("weblink_and_close"),
        DONT_SHOW_ME_TODAY_AND_CLOSE("dont_show_me_today_and_close");

        final String actionName;

        ButtonAction(String actionName) {
            this.actionName = actionName;
        }
    }

    enum EventType {
        IMPRESSION("impression"),
        CLICK("click");

        final String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }
    }

    enum TextGravity {
        CENTER("center"),
        RIGHT("right"),
        LEFT("left");

        final String gravityName;

        TextGravity(String gravityName) {
            this.gravityName = gravityName;
        }
    }

    /**
     * Keys of the map returned by InAppMessageDao.getAndSaveImageInfo, whose values are read with
     * casts to Bitmap, String, Boolean and String in this order.
     */
    enum MessageDataKey {

        IMAGE_BITMAP("imageBitmap"),
        IMAGE_URL("imageURL"),
        IS_DOWNLOADED("isDownLoaded"),
        CLICK_ACTION("clickAction");

        final String dataKey;

        MessageDataKey(String dataKey) {
            this.dataKey = dataKey;
        }
    }

    /**
     * Carries one button's or image's action data; dialog and callback may be null and are checked
     * before use.
     */
    final class ButtonClickListener implements View.OnClickListener {
        String actionId;
        String action;
        String url;
        Dialog dialog;
        Runnable callback;
        InAppMessageDao repository;

        String campaignId;

        public ButtonClickListener(String campaignId, String actionId, String action, String clickUrl, Dialog dialog, Runnable callback, InAppMessageDao repository) {
            this.actionId = actionId;
            this.action = action;
            this.url = clickUrl;
            this.dialog = dialog;
            this.callback = callback;
            this.repository = repository;
            this.campaignId = campaignId;
        }

        @Override
        public void onClick(View v) {
            try {
                // The constant is always the receiver of equals, so a null action falls through to
                // the unknown-action branch instead of throwing.
                if(ButtonAction.CLOSE.actionName.equals(action)) {
                    if(dialog != null) dialog.dismiss();
                    AppStateManager.InAppMessageState.getInstance().inAppMessageShown.getAndSet(false);
                } else if(ButtonAction.WEBLINK.actionName.equals(action)) {
                    // Uri.parse throws NullPointerException on a null url; the outer catch logs it
                    // and skips both the callback and the tracking call.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                    try { v.getContext().startActivity(intent);} catch (ActivityNotFoundException anf) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + this.url, true);
                    }
                } else if (ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(action) || ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(action) ) {
                    // The dialog is dismissed before the activity is started, so its dismiss
                    // listener runs even when no activity can handle the URL.
                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.url));
                    if(dialog != null) {
                        dialog.dismiss();
                    }
                    try { v.getContext().startActivity(intent);} catch (ActivityNotFoundException anf) {
                        AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + this.url, true);
                    }
                    AppStateManager.InAppMessageState.getInstance().inAppMessageShown.getAndSet(false);
                } else if (ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(action)) {
                    // The English EE pattern yields a short weekday name such as Mon; now is the
                    // current time shifted by the zone's raw offset, which leaves out daylight
                    // saving.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
                    long now = System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
                    String curDate = dateFormat.format(System.currentTimeMillis());
                    repository.updateUnavailable(campaignId, curDate, now);
                    if(dialog != null) dialog.dismiss();
                    AppStateManager.InAppMessageState.getInstance().inAppMessageShown.getAndSet(false);
                } else {
                    AbxLog.d("messageViewFactory: unknown button action '" + this.action + "'", true);
                }

                // The callback runs after every branch, the unknown-action one included.
                if(callback != null) {
                    callback.run();
                }
                // The last argument is true for each of the four closing actions and false for
                // WEBLINK or an unknown action.
                ActionTracker.ActionTrackerHolder.getInstance().track(this.actionId, this.action, this.url, (ButtonAction.CLOSE.actionName.equals(action) || ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(action) || ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(action) || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(action)));
            } catch(NullPointerException nullPointerException) {
                AbxLog.d("NullPointerException in inAppMessage click action : " + nullPointerException.toString(), true);
            }
        }
    }
}
