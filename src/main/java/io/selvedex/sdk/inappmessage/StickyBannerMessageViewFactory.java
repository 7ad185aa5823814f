/*
 * Shows an in-app message as a non-modal banner dialog pinned to the top or bottom of the screen,
 * and reports impressions and clicks as events. show inflates the layout and passes it to
 * showDialog on the UI thread. showDialog binds the image, text and colours, picks the button
 * action, attaches a swipe listener chosen by the align option, shows the dialog, then sends an
 * impression and hands the dialog to the callback. When the bitmap for the current orientation is
 * missing, bindImage starts a CountDownTimer that loads it through the DAO's executor and rebinds
 * once it arrives. The dialog's listeners and both swipe listeners end in onDismissed, which
 * clears the shared shown flag, stops the timer and sends null to the callback.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.ActionTracker;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.ConfigurationProvider;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds and shows a sticky banner dialog pinned to the top or bottom of the screen. Only one
 * retry timer is kept per factory, so a second banner from the same factory would replace the
 * first one's timer.
 */
public final class StickyBannerMessageViewFactory implements InAppMessageFactory {
    /**
     * Supplies the image info, and the executor the retry timer loads on, and is passed on to
     * ButtonClickListener.
     */
    InAppMessageDao messageManager;
    /**
     * Pending image poll, or null when none; each path that stops it also nulls it, and loadImage
     * treats null as stopped, so loads already queued then do nothing.
     */
    CountDownTimer retryTimer;
    private final String defaultAlignment = "top";
    /**
     * Every event built here goes to each observer in this list, which holds only the configured
     * event observer added by the constructor.
     */
    private List<IObserver<EventParams>> observers;

    public StickyBannerMessageViewFactory(InAppMessageDao messageManager) {
        this.observers = new ArrayList<>();
        this.observers.add(ConfigurationProvider.getEventObserver());
        this.messageManager = messageManager;
    }

    @Override
    public final void show(Activity activity, InAppMessage message, IObserver<InAppMessageDialog> callback) {
        // Only inflation happens on the calling thread; runOnUiThread runs the rest at once when
        // already on the UI thread and posts it otherwise, since the dialog must be created and
        // shown there.
        View view = activity.getLayoutInflater().inflate(R.layout.layout_slideup_message, null);
        activity.runOnUiThread(() -> this.showDialog(activity, view, callback, message));
    }

    private void showDialog(Activity activity, View view, IObserver callback, InAppMessage message) {
        // A banner is skipped, not queued, while the shared state says a message is on screen;
        // onDismissed clears this flag.
        if (AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        // Only NullPointerException is caught, e.g. from a view id missing in the layout; it is
        // logged and the callback is not called. Color.parseColor's IllegalArgumentException for
        // an unparsable colour is not caught here.
        try {
            InAppMessageDialog dialog = new InAppMessageDialog(activity);
            dialog.setContentView(view);
            // Touches outside neither cancel the dialog nor, with FLAG_NOT_TOUCH_MODAL set below,
            // stay in it; they reach the activity behind.
            dialog.setCanceledOnTouchOutside(false);
            // Dialog.cancel also dismisses, so one cancel runs onDismissed twice, once through
            // each listener.
            dialog.setOnCancelListener((dialogInterface) -> this.onCancel(callback, dialogInterface));
            dialog.setOnDismissListener((dialogInterface) -> this.onDismiss(callback, dialogInterface));
            // Orientation decides which bitmap and which image fields are used, both for binding
            // and for the impression event.
            boolean isPortrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            this.bindImage(view, isPortrait, message, dialog, activity);
            // CLOSE maps to closeDialogAndTrack, the three link actions to openLink, and any other
            // value keeps this default, which only logs.
            Runnable buttonAction = StickyBannerMessageViewFactory::logUnknownAction;

            if (ButtonAction.CLOSE.actionName.equals(message.getButtonAction())) {
                buttonAction = () -> this.closeDialogAndTrack(dialog, message);
            } else if (ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(message.getButtonAction()) || ButtonAction.WEBLINK.actionName.equals(message.getButtonAction()) || ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(message.getButtonAction())) {
                buttonAction = () -> this.openLink(message, view);
            } else {
                AbxLog.d("StickyBannerMessageViewFactory: unknown button action '" + message.getButtonAction() + "'", true);
            }

            TextView textView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_textview);
            textView.setText(message.body);
            textView.setTextColor(Color.parseColor(message.bodyColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (TextGravity.CENTER.gravityName.equals(message.textGravity)) {
                    // Any other gravity leaves the layout default.
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                } else if (TextGravity.RIGHT.gravityName.equals(message.textGravity)) {
                    // VIEW_END and VIEW_START follow the layout direction, so in a right-to-left
                    // locale RIGHT and LEFT swap sides on screen.
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
                } else if (TextGravity.LEFT.gravityName.equals(message.textGravity)) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                }
            }

            LinearLayout layout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_frame);
            layout.setBackgroundColor(Color.parseColor(message.backgroundColor));
            // Only an exact "top" option gives a top banner; any other value gives the bottom one.
            if ("top".equals(message.options.optString("align"))) {
                Window window = dialog.getWindow();
                window.getAttributes().windowAnimations = R.style.TopSlideUpAnimation;
                // The listener on the decor view drives the swipe gestures; its tap handler runs
                // buttonAction and then cancels the dialog.
                window.getDecorView().setOnTouchListener(new TopSwipeListener(this, dialog, callback, buttonAction));
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.TOP;
                // Clearing FLAG_DIM_BEHIND keeps the activity behind the banner undimmed.
                params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                Window window = dialog.getWindow();
                window.getAttributes().windowAnimations = R.style.BottomSlideUpAnimation;
                window.getDecorView().setOnTouchListener(new BottomSwipeListener(this, dialog, callback, buttonAction));
                WindowManager.LayoutParams params = window.getAttributes();
                params.gravity = Gravity.BOTTOM;
                params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }

            dialog.show();
            // No impression is sent and the callback is not told unless the dialog is actually on
            // screen.
            if (!dialog.isShowing()) {
                return;
            }

            // Image keys are added only when the bitmap for this orientation is already loaded, so
            // a banner still waiting on its image sends an impression without them.
            HashMap<String, Object> params = new HashMap<>();
            params.put("abx:gf:event_type", EventType.IMPRESSION.eventName);
            params.put("abx:gf:campaign_id", message.campaignId);
            int size;
            if (isPortrait) {
                if (message.portraitImage != null) {
                    params.put("abx:gf:image_url", message.portraitImageUrl);
                    params.put("abx:gf:is_image_downloaded", message.isPortraitImageDownloaded());
                    // From API 19 the allocated size is used, which can exceed the pixel bytes of
                    // a reused bitmap; a 100 by 50 ARGB_8888 bitmap has 100 * 50 * 4 = 20000 pixel
                    // bytes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        size = message.portraitImage.getAllocationByteCount();
                    } else {
                        size = message.portraitImage.getByteCount();
                    }

                    params.put("abx:gf:image_size", size);
                }
            } else if (message.landscapeImage != null) {
                params.put("abx:gf:image_url", message.landscapeImageUrl);
                params.put("abx:gf:is_image_downloaded", message.isLandscapeImageDownloaded());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    size = message.landscapeImage.getAllocationByteCount();
                } else {
                    size = message.landscapeImage.getByteCount();
                }

                params.put("abx:gf:image_size", size);
            }

            this.dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));
            // The callback receives the shown dialog here and null from onDismissed once it
            // closes.
            callback.update(dialog);
        } catch (NullPointerException e) {
            AbxLog.d("CreateInAppMessage : nullPointerException\n " + e, true);
        }

    }

    private void onCancel(IObserver callback, DialogInterface dialogInterface) {
        this.onDismissed(callback);
    }

    private void onDismiss(IObserver callback, DialogInterface dialogInterface) {
        this.onDismissed(callback);
    }

    private static void logUnknownAction() {
        AbxLog.d("StickyBanner : unknown button action", true);
    }

    /**
     * Dismissing first runs onDismissed through the dismiss listener; the click event and the
     * ActionTracker record follow after the banner is already gone.
     */
    private void closeDialogAndTrack(InAppMessageDialog dialog, InAppMessage message) {
        dialog.dismiss();
        HashMap<String, Object> params = new HashMap<>();
        params.put("abx:gf:event_type", EventType.CLICK.eventName);
        params.put("abx:gf:campaign_id", message.campaignId);
        params.put("abx:gf:action_id", message.getButtonActionId());
        this.dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));
        ActionTracker.ActionTrackerHolder.getInstance().track(message.getButtonActionId(), message.getButtonAction(), message.getButtonUrl(), true);
    }

    /**
     * The click event is sent before the activity start, so a click is counted even when no app
     * handles the URL; that failure is only logged and the action is still tracked.
     */
    private void openLink(InAppMessage message, View view) {
        String url = message.getButtonUrl();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        HashMap<String, Object> params = new HashMap<>();
        params.put("abx:gf:event_type", EventType.CLICK.eventName);
        params.put("abx:gf:campaign_id", message.campaignId);
        params.put("abx:gf:action_id", message.getButtonActionId());
        this.dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));

        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AbxLog.d("ModalMessageViewFactory: ActivityNotFoundException, button action url was " + url, true);
        }

        ActionTracker.ActionTrackerHolder.getInstance().track(message.getButtonActionId(), message.getButtonAction(), message.getButtonUrl(), true);
    }

    /**
     * Called from showDialog and again after a load or a tap on the default image; with a bitmap
     * it shows it and stops polling, without one it shows the progress frame and starts a new
     * timer.
     */
    private void bindImage(View view, boolean isPortrait, InAppMessage message, InAppMessageDialog dialog, Activity activity) {
        Bitmap image;
        if (isPortrait) {
            image = message.portraitImage;
        } else {
            image = message.landscapeImage;
        }

        ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_slideup_imageview);
        FrameLayout progressBarLayout = view.findViewById(R.id.com_adbirx_inappmessage_slideup_progressbar_layout);
        FrameLayout defaultImageFrameLayout = view.findViewById(R.id.com_selvedex_inappmessage_slideup_default_imageview_layout);
        if (null == image) {
            progressBarLayout.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageFrameLayout.setVisibility(View.GONE);
            // Image not ready yet: retry loading every 3 seconds; after 9 seconds show the default image.
            retryTimer = new CountDownTimer(9 * 1000, 3 * 1000) {
                // Runs on the DAO executor. A null result leaves the timer running, so the next
                // tick tries again; a result stores the bitmap, URL and download flag for this
                // orientation and stops the timer.
                private void loadImage(InAppMessage message, boolean isPortrait, Activity activity, View view, InAppMessageDialog dialog) {
                    if (retryTimer == null)
                        return;

                    HashMap<String, Object> imageInfo = messageManager.getAndSaveImageInfo(message.campaignId, isPortrait ? "portrait" : "landscape", true);
                    if (imageInfo != null) {
                        if (isPortrait) {
                            // These fields are written on the executor thread and read by
                            // bindImage on the UI thread.
                            message.portraitImage = (Bitmap) imageInfo.get(MessageDataKey.IMAGE_BITMAP.dataKey);
                            message.portraitImageUrl = (String) imageInfo.get(MessageDataKey.IMAGE_URL.dataKey);
                            message.portraitImageDownloaded = (Boolean) imageInfo.get(MessageDataKey.IS_DOWNLOADED.dataKey);
                        } else {
                            message.landscapeImage = (Bitmap) imageInfo.get(MessageDataKey.IMAGE_BITMAP.dataKey);
                            message.landscapeImageUrl = (String) imageInfo.get(MessageDataKey.IMAGE_URL.dataKey);
                            message.landscapeImageDownloaded = (Boolean) imageInfo.get(MessageDataKey.IS_DOWNLOADED.dataKey);
                        }

                        // Stored before the rebind, which builds the image's click listener from
                        // the message's click fields.
                        message.setClickAction((String) imageInfo.get(MessageDataKey.CLICK_ACTION.dataKey));
                        activity.runOnUiThread(() -> refreshView(view, isPortrait, message, dialog, activity));
                        // Read once: the UI thread may clear the field meanwhile.
                        CountDownTimer running = retryTimer;
                        if (running != null) {
                            running.cancel();
                            retryTimer = null;
                        }
                    }
                }

                private void refreshView(View view, boolean isPortrait, InAppMessage message, InAppMessageDialog dialog, Activity activity) {
                    bindImage(view, isPortrait, message, dialog, activity);
                }

                @Override
                public final void onTick(long l) {
                    // Timer callbacks run on the UI thread that created the timer, so each tick
                    // hands the load to the executor; ticks after the dialog closes load nothing.
                    if (dialog != null && dialog.isShowing()) {
                        messageManager.executor.submit(() -> this.loadImage(message, isPortrait, activity, view, dialog));
                    }

                }

                @Override
                public final void onFinish() {
                    // If the dialog is still up at the end, the spinner gives way to the default
                    // image, and tapping it reruns bindImage, which shows a bitmap loaded
                    // meanwhile or starts a new 9-second poll.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> showDefaultImage(defaultImageFrameLayout, progressBarLayout, imageView));
                        defaultImageFrameLayout.setOnClickListener((v) -> this.scheduleRefresh(activity, view, isPortrait, message, dialog, v));
                    }

                    this.cancel();
                }

                private static void showDefaultImage(FrameLayout defaultImageFrameLayout, FrameLayout progressBarLayout, ImageView imageView) {
                    defaultImageFrameLayout.setVisibility(View.VISIBLE);
                    progressBarLayout.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }

                private void scheduleRefresh(Activity activity, View view, boolean isPortrait, InAppMessage message, InAppMessageDialog dialog, View v) {
                    activity.runOnUiThread(() -> this.applyLayout(view, isPortrait, message, dialog, activity));
                }

                private void applyLayout(View view, boolean isPortrait, InAppMessage message, InAppMessageDialog dialog, Activity activity) {
                    bindImage(view, isPortrait, message, dialog, activity);
                }
            };
            retryTimer.start();
        } else {
            // The bitmap is present, so polling for it stops.
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }

            progressBarLayout.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            defaultImageFrameLayout.setVisibility(View.GONE);
            imageView.setImageBitmap(image);
            // Without a click action id the image gets no click listener of its own.
            if (null != message.getClickActionId()) {
                imageView.setOnClickListener(new ButtonClickListener(message.campaignId, message.getClickActionId(), message.getClickAction(), message.getClickUrl(), dialog, () -> this.trackButtonAction(message), messageManager));
            }
        }

    }

    /**
     * Sends the click event for the image's action and, when that action is one that closes the
     * banner, stops image polling.
     */
    private void trackButtonAction(InAppMessage message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("abx:gf:action_id", message.getClickActionId());
        params.put("abx:gf:event_type", EventType.CLICK.eventName);
        params.put("abx:gf:campaign_id", message.campaignId);
        this.dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));
        if (ButtonAction.CLOSE.actionName.equals(message.getClickAction()) || ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(message.getClickAction()) || ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(message.getClickAction()) || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(message.getClickAction())) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }
    }

    /**
     * Can run several times for one banner, from the cancel listener, the dismiss listener and a
     * swipe listener; on a repeat the flag is set false again, the timer is already null, and the
     * callback gets null again.
     */
    final void onDismissed(IObserver<InAppMessageDialog> callback) {
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.getAndSet(false);
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }

        if (callback != null) {
            callback.update(null);
        }

    }

    private void dispatchEvent(EventParams params) {
        for (IObserver<EventParams> eventObserver : observers) {
            eventObserver.update(params);
        }
    }
}
