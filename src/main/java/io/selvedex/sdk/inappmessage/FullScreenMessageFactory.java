/*
 * Builds and shows a full-screen in-app message dialog from an InAppMessage, filling in the image,
 * up to two buttons, optional title and body text, and a tinted close button. show inflates one of
 * two layouts and posts createMessageDialog to the UI thread, which drops the message if the
 * shared shown flag is already set, reports an impression after the dialog appears, and hands the
 * dialog to the caller's observer. When the current orientation's bitmap is missing, bindImage
 * starts a retry CountDownTimer, kept in the timer field, that refetches the image through the
 * repository. Cancel, dismiss, close and closing button actions all stop that timer, and finish
 * also clears the shown flag and updates the observer with null.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.configuration.ConfigurationProvider;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class FullScreenMessageFactory implements InAppMessageFactory {

    /**
     * Receivers of the impression and click events built by dispatchEvent; the constructor seeds
     * it with the ConfigurationProvider singleton, and no code in this class adds more.
     */
    private List<IObserver<EventParams>> observers = new ArrayList<>();

    /**
     * Retry timer for a missing image, non-null only while a retry may still be pending; finish,
     * the closing click trackers, a successful fetch and a loaded bind all cancel it and set it
     * back to null.
     */
    CountDownTimer timer;
    /**
     * Supplies the image refetch (getAndSaveImageInfo, run on its executor) and is passed to every
     * click listener for the don't-show-today action.
     */
    InAppMessageDao repository;

    public FullScreenMessageFactory(InAppMessageDao repository) {
        observers.add(ConfigurationProvider.getInstance());
        this.repository = repository;
    }

    @Override
    public void show(final Activity activity, final InAppMessage message, final IObserver<InAppMessageDialog> observer) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Any layout value other than the image layout name, the text layout name included, gets
        // the image-with-text view; inflation happens on the calling thread, while the dialog
        // itself is built on the UI thread.
        final View container = (message.layout.equals(InAppMessageFactory.MessageLayout.IMAGE.layoutName)) ? inflater.inflate(R.layout.layout_full_message_image, null) : inflater.inflate(R.layout.layout_full_message_image_with_text, null);

        // Returns before the dialog exists; the caller's observer receives it later from
        // createMessageDialog.
        activity.runOnUiThread(() -> createMessageDialog(activity, container, observer, message));
    }

    private void createMessageDialog(Activity activity, View container, IObserver observer, InAppMessage message) {
        // The flag is only read here and is set elsewhere; finish and the closing click actions
        // reset it, so a message that arrives while another is still up is dropped with only a log
        // line.
        if (AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            InAppMessageDialog alertDialog = new InAppMessageDialog(activity, android.R.style.Theme_Light);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(container);

            // Dialog.cancel fires the cancel listener and then dismisses, so a single cancel runs
            // finish twice; the null check on timer keeps the second run harmless for the timer.
            alertDialog.setOnCancelListener((dialogInterface) -> onCancel(observer, dialogInterface));
            alertDialog.setOnDismissListener((dialogInterface) -> onDismiss(observer, dialogInterface));

            // define orientation
            boolean isPortrait = true;
            // Any orientation other than portrait, undefined included, counts as landscape, which
            // picks landscapeImage both in bindImage and in the impression parameters.
            if (activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                isPortrait = false;
            }

            // bind Image bitmap for defined orientation
            bindImage(container, isPortrait, message, alertDialog, activity);

            // set button layout and set text/text-color/background color
            int buttonCount = message.buttonCount;
            // Only counts 1 and 2 show buttons; 0 hides both rows, and any other count, such as 3
            // or -1, hides them as well and logs an error, so the dialog still opens without
            // buttons.
            switch (buttonCount) {
                case 0: {
                    hideButtons(container);
                    break;
                }
                case 1: {
                    LinearLayout singleLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout dualLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    dualLayout.setVisibility(View.GONE);
                    singleLayout.setVisibility(View.VISIBLE);

                    Button bottomSingleButton = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single);
                    // Position 0 selects the first entry of each per-button getter on the message.
                    setupButton(alertDialog, bottomSingleButton, message, 0);
                    break;
                }
                case 2: {
                    LinearLayout singleLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
                    LinearLayout dualLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
                    dualLayout.setVisibility(View.VISIBLE);
                    singleLayout.setVisibility(View.GONE);

                    Button bottomDualTextButton1 = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_first);
                    Button bottomDualTextButton2 = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_dual_second);
                    setupButton(alertDialog, bottomDualTextButton1, message, 0);
                    setupButton(alertDialog, bottomDualTextButton2, message, 1);
                    break;
                }
                default: {
                    hideButtons(container);
                    AbxLog.e("createInAppMessage: Invalid button number!", true);
                    break;
                }
            }

            // Title and body are only filled for the image-and-text layout name; with the text
            // layout name, the inflated image-with-text views keep their layout defaults.
            if (message.layout.equals(InAppMessageFactory.MessageLayout.IMAGE_AND_TEXT.layoutName)) {
                RelativeLayout messageTextLayout = container.findViewById(R.id.com_selvedex_inappmessage_text_layout);
                TextView messageTitle = container.findViewById(R.id.com_selvedex_inappmessage_title);
                messageTitle.setText(message.title);
                // Color.parseColor throws IllegalArgumentException on a malformed color; that
                // lands in the catch below before show() is reached, so no dialog appears at all.
                messageTitle.setTextColor(Color.parseColor(message.titleColor));

                TextView messageBody = container.findViewById(R.id.com_selvedex_inappmessage_body);
                messageBody.setText(message.body);
                messageBody.setTextColor(Color.parseColor(message.bodyColor));

                // The constant is compared first, so a null textGravity matches no branch instead
                // of throwing, and the views keep their layout gravity.
                if (InAppMessageFactory.TextGravity.CENTER.gravityName.equals(message.textGravity)) {
                    messageTitle.setGravity(Gravity.CENTER);
                    messageBody.setGravity(Gravity.CENTER);
                } else if (InAppMessageFactory.TextGravity.RIGHT.gravityName.equals(message.textGravity)) {
                    messageTitle.setGravity(Gravity.RIGHT);
                    messageBody.setGravity(Gravity.RIGHT);
                } else if (InAppMessageFactory.TextGravity.LEFT.gravityName.equals(message.textGravity)) {
                    messageTitle.setGravity(Gravity.LEFT);
                    messageBody.setGravity(Gravity.LEFT);
                }

                messageTextLayout.setBackgroundColor(Color.parseColor(message.backgroundColor));
            }

            ImageButton close = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_close_button);
            close.setOnClickListener((view) -> onCloseClicked(alertDialog, observer, view));

            int closeColor = Color.parseColor(message.closeButtonColor);

            // The PorterDuff overload is used below API 29 because BlendModeColorFilter only
            // exists from Q; in both cases SRC_IN repaints the icon's opaque pixels in the given
            // color.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                close.setColorFilter(closeColor, PorterDuff.Mode.SRC_IN);
            } else {
                close.setColorFilter(new BlendModeColorFilter(closeColor, BlendMode.SRC_IN));
            }

            int closeBorderColor = Color.parseColor(message.closeBorderColor);
            // The border drawable gets the same SRC_IN tint and API split as the icon, then
            // becomes the button's background.
            Drawable background = container.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                background.setColorFilter(closeBorderColor, PorterDuff.Mode.SRC_IN);
            } else {
                background.setColorFilter(new BlendModeColorFilter(closeBorderColor, BlendMode.SRC_IN));
            }
            close.setBackgroundDrawable(background);

            // The impression is reported only if the dialog is actually showing once show()
            // returns.
            alertDialog.show();
            if (alertDialog.isShowing()) {
                HashMap<String, Object> params = new HashMap<>();
                params.put("abx:gf:event_type", InAppMessageFactory.EventType.IMPRESSION.eventName);
                params.put("abx:gf:campaign_id", message.campaignId);
                // Image details are added only when the current orientation's bitmap exists, so an
                // impression for a message still waiting on its image carries just the event type
                // and campaign id.
                if (isPortrait) {
                    if (message.portraitImage != null) {
                        params.put("abx:gf:image_url", message.portraitImageUrl);
                        params.put("abx:gf:is_image_downloaded", message.isPortraitImageDownloaded());
                        // From API 19, getAllocationByteCount reports the whole allocation, which
                        // can exceed getByteCount for a reused bitmap; older versions report the
                        // pixel data size.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            params.put("abx:gf:image_size", message.portraitImage.getAllocationByteCount());
                        } else {
                            params.put("abx:gf:image_size", message.portraitImage.getByteCount());
                        }
                    }

                } else {
                    if (message.landscapeImage != null) {
                        params.put("abx:gf:image_url", message.landscapeImageUrl);
                        params.put("abx:gf:is_image_downloaded", message.isLandscapeImageDownloaded());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            params.put("abx:gf:image_size", message.landscapeImage.getAllocationByteCount());
                        } else {
                            params.put("abx:gf:image_size", message.landscapeImage.getByteCount());
                        }
                    }
                }
                // The map passes through CommonUtils.parseValueWithDataType with PREFIX before
                // being wrapped, the same way trackClick and trackButtonClick build their events.
                dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));
            }

            // The observer receives the dialog even if it did not end up showing; if an exception
            // was thrown above, this call is skipped.
            observer.update(alertDialog);

        } catch (Exception exception) {
            // Any exception, including a color parse error or a missing view, is only logged, so
            // no dialog is shown and the observer is not updated from here.
            AbxLog.e("createInAppMessage: " + Arrays.toString(exception.getStackTrace()) + "\n" + exception, true);
        }
    }

    private void onCancel(IObserver observer, DialogInterface dialogInterface) {
        finish(observer);
    }

    private void onDismiss(IObserver observer, DialogInterface dialogInterface) {
        finish(observer);
    }

    private void onCloseClicked(InAppMessageDialog alertDialog, IObserver observer, View view) {
        // cancel also fires the cancel and dismiss listeners, which each call finish, so finish
        // runs again here; this call alone still runs when alertDialog is null.
        if (alertDialog != null) alertDialog.cancel();
        finish(observer);
    }

    /**
     * Switches the views between a loading state and a loaded state for one orientation. It runs
     * first from createMessageDialog and then again on the UI thread after a successful retry or a
     * tap on the fallback image, so each branch sets every view's visibility.
     */
    private void bindImage(final View container, boolean isPortrait, final InAppMessage message, final InAppMessageDialog alertDialog, final Activity activity) {
        ImageView imageViewInMessage = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview);
        ProgressBar progArea = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar);
        FrameLayout progressAreaLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_progressbar_layout);
        ImageView failedImageView = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview);
        LinearLayout defaultImageLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_default_imageview_layout);

        Bitmap targetBitmap = (isPortrait) ? message.portraitImage : message.landscapeImage;

        // No bitmap yet: show the spinner, hide both the image and the fallback view, and start
        // retrying.
        if (targetBitmap == null) {
            progArea.setVisibility(View.VISIBLE);
            progressAreaLayout.setVisibility(View.VISIBLE);
            imageViewInMessage.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            // retry loading the image every 3 seconds, for 9 seconds in total
            this.timer = new CountDownTimer(9000L, 3000L) {

                @Override
                public void onTick(long l) {
                    // A tick does nothing once the dialog has closed; the fetch itself runs on the
                    // repository's executor, off the UI thread.
                    if (alertDialog == null || !alertDialog.isShowing()) {
                        return;
                    }
                    repository.executor.submit(() -> loadImageData(message, isPortrait, activity, container, alertDialog));
                }

                private void loadImageData(final InAppMessage message, final boolean isPortrait, final Activity activity, final View container, final InAppMessageDialog alertDialog) {
                    // A null field means an earlier fetch already succeeded or the dialog was
                    // finished, so fetches still queued stop here.
                    if (timer == null) {
                        return;
                    }
                    // A null result means the image is still unavailable; the timer is left
                    // running for the next tick.
                    HashMap<String, Object> result = repository.getAndSaveImageInfo(message.campaignId, isPortrait ? "portrait" : "landscape", true);
                    if (result != null) {
                        if (isPortrait) {
                            message.portraitImage = (Bitmap) result.get(MessageDataKey.IMAGE_BITMAP.dataKey);
                            message.portraitImageUrl = (String) result.get(MessageDataKey.IMAGE_URL.dataKey);
                            message.portraitImageDownloaded = (Boolean) result.get(MessageDataKey.IS_DOWNLOADED.dataKey);
                        } else {
                            message.landscapeImage = (Bitmap) result.get(MessageDataKey.IMAGE_BITMAP.dataKey);
                            message.landscapeImageUrl = (String) result.get(MessageDataKey.IMAGE_URL.dataKey);
                            message.landscapeImageDownloaded = (Boolean) result.get(MessageDataKey.IS_DOWNLOADED.dataKey);
                        }
                        // The click action is refreshed from the result whichever orientation was
                        // fetched.
                        message.setClickAction((String) result.get(MessageDataKey.CLICK_ACTION.dataKey));
                        // The rebind goes through bindImage on the UI thread, which now finds the
                        // bitmap, takes the loaded branch and also stops this timer.
                        activity.runOnUiThread(() -> refreshImage(container, isPortrait, message, alertDialog, activity));
                        // Read once: the UI thread may clear the field meanwhile.
                        CountDownTimer running = timer;
                        if (running != null) {
                            running.cancel();
                            timer = null;
                        }
                    }
                }

                private void refreshImage(View container, boolean isPortrait, InAppMessage message, InAppMessageDialog alertDialog, Activity activity) {
                    bindImage(container, isPortrait, message, alertDialog, activity);
                }

                @Override
                public void onFinish() {
                    // After the last tick with no image, the spinner gives way to the fallback
                    // view; tapping that view calls bindImage again, which starts a fresh 9-second
                    // retry if the bitmap is still null.
                    if (alertDialog != null && alertDialog.isShowing()) {
                        activity.runOnUiThread(() -> showDefaultImage(defaultImageLayout, progressAreaLayout, progArea, imageViewInMessage));
                        failedImageView.setOnClickListener((v) ->
                                refreshOnUi(activity, container, isPortrait, message, alertDialog, v));
                    }
                    cancel();
                }

                private static void showDefaultImage(LinearLayout defaultImageLayout, FrameLayout progressAreaLayout, ProgressBar progArea, ImageView imageViewInMessage) {
                    defaultImageLayout.setVisibility(View.VISIBLE);
                    progressAreaLayout.setVisibility(View.GONE);
                    progArea.setVisibility(View.GONE);
                    imageViewInMessage.setVisibility(View.GONE);
                }

                private void refreshOnUi(final Activity activity, final View container, final boolean isPortrait, final InAppMessage message, final InAppMessageDialog alertDialog, View v) {
                    activity.runOnUiThread(() -> bindImageOnUi(container, isPortrait, message, alertDialog, activity));
                }

                private void bindImageOnUi(View container, boolean isPortrait, InAppMessage message, InAppMessageDialog alertDialog, Activity activity) {
                    bindImage(container, isPortrait, message, alertDialog, activity);
                }

            }.start();
        } else {
            // A bitmap is present, so any retry timer left from an earlier bind is stopped before
            // the image is shown.
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            progArea.setVisibility(View.GONE);
            progressAreaLayout.setVisibility(View.GONE);
            imageViewInMessage.setVisibility(View.VISIBLE);
            defaultImageLayout.setVisibility(View.GONE);
            imageViewInMessage.setImageBitmap(targetBitmap);
            imageViewInMessage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The image is clickable only when the message has a click action id; the listener
            // performs the action and then runs trackClick as its callback.
            if (message.getClickActionId() != null) {
                imageViewInMessage.setOnClickListener(new InAppMessageFactory.ButtonClickListener(message.campaignId, message.getClickActionId(), message.getClickAction(), message.getClickUrl(), alertDialog, () -> trackClick(message), repository));
            }
        }
    }

    /**
     * Reports the image click to the observers, then stops the retry timer when the click action
     * closes the dialog.
     */
    private void trackClick(InAppMessage message) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("abx:gf:action_id", message.getClickActionId());
        params.put("abx:gf:event_type", InAppMessageFactory.EventType.CLICK.eventName);
        params.put("abx:gf:campaign_id", message.campaignId);
        dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));

        // WEBLINK leaves the dialog open, so after it a pending image retry keeps running; every
        // other known action cancels the timer.
        if (ButtonAction.CLOSE.actionName.equals(message.getClickAction())
                || ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(message.getClickAction())
                || ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(message.getClickAction())
                || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(message.getClickAction())) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Hides both the single-button and the dual-button rows, leaving only the image and text
     * parts.
     */
    private static void hideButtons(View container) {
        LinearLayout singleLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_single);
        LinearLayout dualLayout = container.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_layout_dual);
        singleLayout.setVisibility(View.GONE);
        dualLayout.setVisibility(View.GONE);
    }

    /**
     * Styles one button from the message's per-button values at position (0 for the single or
     * first button, 1 for the second) and wires its click to the action and to trackButtonClick.
     * Each color goes through Color.parseColor, so one malformed value aborts the whole dialog via
     * createMessageDialog's catch.
     */
    private void setupButton(final InAppMessageDialog alertDialog, final Button button, final InAppMessage message, int position) {
        button.setText(message.getButtonText(position));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(position)));

        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        int borderColor = Color.parseColor(message.getButtonBorderColor(position));
        // setStroke takes pixels, not dp, so the border is 5 physical pixels on every screen
        // density.
        int borderWidth = 5;
        gd.setStroke(borderWidth, borderColor);
        int bgColor = Color.parseColor(message.getButtonBackgroundColor(position));
        gd.setColor(bgColor);

        // setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(gd);
        } else {
            button.setBackgroundDrawable(gd);
        }
        button.setOnClickListener(new InAppMessageFactory.ButtonClickListener(message.campaignId, message.getButtonActionId(position), message.getButtonAction(position), message.getButtonUrl(position), alertDialog, () -> trackButtonClick(message, position), repository));
    }

    /**
     * Same event as trackClick, except that the action id and the close check come from the button
     * at position.
     */
    private void trackButtonClick(InAppMessage message, int position) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("abx:gf:event_type", InAppMessageFactory.EventType.CLICK.eventName);
        params.put("abx:gf:action_id", message.getButtonActionId(position));
        params.put("abx:gf:campaign_id", message.campaignId);
        dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L));

        if (ButtonAction.CLOSE.actionName.equals(message.getButtonAction(position))
                || ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(message.getButtonAction(position))
                || ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(message.getButtonAction(position))
                || ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(message.getButtonAction(position))) {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }

    /**
     * Shared end step for cancel, dismiss and the close button: clears the shown flag so the next
     * message can appear, stops any retry timer, and tells the observer the dialog is gone by
     * passing null.
     */
    private void finish(IObserver<InAppMessageDialog> observer) {
        // getAndSet is used as a plain set; the old value is ignored.
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.getAndSet(false);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (observer != null) {
            observer.update(null);
        }
    }

    /**
     * Delivers each event synchronously on the calling thread, in list order.
     */
    private void dispatchEvent(EventParams params) {
        for (IObserver<EventParams> o : observers) {
            o.update(params);
        }
    }
}
