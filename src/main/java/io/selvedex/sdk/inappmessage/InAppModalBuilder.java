/*
 * Builds and shows a full-screen modal in-app message on the activity's UI thread. It inflates one
 * of three layouts chosen by the message's layout name, then fills in the image, text, buttons,
 * close button and size, and reports an impression event once the dialog is showing. Events go
 * synchronously to each observer in the list, which starts with the ConfigurationProvider
 * singleton. When the bitmap for the current orientation is missing, a countdown timer has the
 * DAO's executor re-fetch it and rebinds the image on the UI thread, or shows a default image when
 * time runs out. The retryTimer field is touched by both the UI thread and the executor, and it is
 * cancelled and cleared whenever the dialog goes away or a closing action runs.
 */
package io.selvedex.sdk.inappmessage;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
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
import java.util.HashMap;
import java.util.List;

public final class InAppModalBuilder implements InAppMessageFactory {
    /**
     * Receives every event built here; the constructor adds the ConfigurationProvider singleton,
     * and dispatchEvent calls the observers in insertion order.
     */
    private List<IObserver<EventParams>> observers = new ArrayList<>();

    /**
     * Supplies the executor and the image lookup used by the retry timer, and is handed to every
     * ButtonClickListener.
     */
    InAppMessageDao manager;
    /**
     * Non-null only while a retry countdown for a missing bitmap may still act; set to null when
     * the image arrives, the dialog is dismissed or cancelled, or a closing action runs, so queued
     * fetches can tell they should stop.
     */
    CountDownTimer retryTimer;

    public InAppModalBuilder(InAppMessageDao manager) {
        this.observers.add(ConfigurationProvider.getInstance());
        this.manager = manager;
    }

    @Override
    public final void show(final Activity activity, final InAppMessage message, final IObserver<InAppMessageDialog> dismissObserver) {
        // Posts the work to the UI thread because dialogs and views must be built there, so show
        // can be called from any thread and returns before the modal exists.
        activity.runOnUiThread(() -> createModal(activity, dismissObserver, message));
    }

    /**
     * Measures the wrapped text height with the width capped at 85% of the display width and the
     * height unconstrained; on a 1080 px wide display the cap is 918 px, which matches the
     * portrait modal width used by sizeModal.
     */
    private static int measureTextHeight(TextView text) {
        Display display = ((WindowManager) text.getContext()
                .getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        int width = (int) (point.x * 0.85);
        text.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return text.getMeasuredHeight();
    }

    /**
     * Every failure after the shown-flag check, such as a malformed colour string making
     * Color.parseColor throw, is caught and logged. In that case the dismiss observer is not
     * handed the dialog.
     */
    private void createModal(Activity activity, final IObserver dismissObserver, final InAppMessage message) {
        // Skips building when the shared flag says a message is already on screen;
        // dismissAndNotify is what resets the flag to false.
        if (AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }
        try {
            // The translucent full-screen theme leaves the dialog itself transparent, so only the
            // modal container's own background colour is drawn.
            final InAppMessageDialog dialog = new InAppMessageDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            // Outside touches are ignored, but the back key can still cancel the dialog and reach
            // onCancel.
            dialog.setCanceledOnTouchOutside(false);
            // A cancel is followed by a dismiss, so both listeners can fire for one back press and
            // dismissAndNotify then runs twice. It only clears state and reports null, so
            // repeating it is harmless.
            dialog.setOnCancelListener(dialogInterface -> onCancel(dismissObserver, dialogInterface));
            dialog.setOnDismissListener(dialogInterface -> onDismiss(dismissObserver, dialogInterface));

            // Orientation decides both which bitmap bindImage uses and which sizing branch
            // sizeModal takes.
            boolean portrait = (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
            View view = null;

            // Each layout name inflates its own resource; only layouts that contain the matching
            // views get bindImage or bindText.
            if (MessageLayout.IMAGE_AND_TEXT.layoutName.equals(message.layout)) {
                view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image_and_text, null);
                /* Image */
                bindImage(view, portrait, message, dialog, activity);

                /* Text */
                bindText(view, message);
            } else if (MessageLayout.IMAGE.layoutName.equals(message.layout)) {
                view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_image, null);
                /* Image */
                bindImage(view, portrait, message, dialog, activity);
            } else if (MessageLayout.TEXT.layoutName.equals(message.layout)) {
                view = activity.getLayoutInflater().inflate(R.layout.layout_modal_message_text, null);

                /* Text */
                bindText(view, message);
            } else {
                // An unknown layout returns before setContentView, so no dialog is shown, no event
                // is sent and the observer is not updated.
                AbxLog.d("createInAppMessage: unknown modal layout type", true);
                return;
            }

            dialog.setContentView(view);

            final RelativeLayout modalLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_container);
            // The colour string must be one Color.parseColor accepts; otherwise the exception
            // lands in the catch below.
            modalLayout.setBackgroundColor(Color.parseColor(message.backgroundColor));

            /* Button */
            switch (message.buttonCount) {
                // One button uses the single-button row and the button configuration at index 0.
                case 1: {
                    LinearLayout singleLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    LinearLayout dualLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    singleLayout.setVisibility(View.VISIBLE);
                    dualLayout.setVisibility(View.GONE);

                    styleButton(dialog, view.findViewById(R.id.com_selvedex_inappmessage_modal_button_single), message, 0);
                    break;
                }
                // Two buttons use the dual row; the first view takes configuration index 0 and the
                // second takes index 1.
                case 2: {
                    LinearLayout singleLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
                    LinearLayout dualLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);
                    singleLayout.setVisibility(View.GONE);
                    dualLayout.setVisibility(View.VISIBLE);

                    Button firstButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first);
                    Button secondButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second);
                    styleButton(dialog, firstButton, message, 0);
                    styleButton(dialog, secondButton, message, 1);
                    break;
                }
                case 0:
                    hideButtons(view);
                    break;
                // Any count other than 0, 1 or 2 still shows the modal, with both button rows
                // hidden.
                default:
                    hideButtons(view);
                    AbxLog.e("CreateInAppMessage : Invalid button number!", true);
            }

            final ImageButton closeButton = view.findViewById(R.id.com_selvedex_inappmessage_modal_close_button);
            // Clicking close dismisses the dialog, which also fires the dismiss listener, so
            // dismissAndNotify runs from both paths.
            closeButton.setOnClickListener(v -> onCloseClick(dialog, dismissObserver, v));

            int closeColor = Color.parseColor(message.closeButtonColor);
            // BlendModeColorFilter needs API 29 (Q), so older devices use the PorterDuff overload;
            // SRC_IN recolours only the icon's opaque pixels.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                closeButton.setColorFilter(closeColor, PorterDuff.Mode.SRC_IN);
            } else {
                closeButton.setColorFilter(new BlendModeColorFilter(closeColor, BlendMode.SRC_IN));
            }

            // The round border behind the close icon is tinted separately from the icon.
            int closeBorderColor = Color.parseColor(message.closeBorderColor);
            Drawable closeButtonDrawable = view.getResources().getDrawable(R.drawable.ic_com_selvedex_inappmessage_cancel_button_border);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                closeButtonDrawable.setColorFilter(closeBorderColor, PorterDuff.Mode.SRC_IN);
            } else {
                closeButtonDrawable.setColorFilter(new BlendModeColorFilter(closeBorderColor, BlendMode.SRC_IN));
            }
            closeButton.setBackgroundDrawable(closeButtonDrawable);

            /* Layout */
            sizeModal(view, portrait, activity, message);

            dialog.show();

            // The impression is reported only if the dialog actually came up.
            if (dialog.isShowing()) {
                final HashMap<String, Object> map = new HashMap<>();
                map.put("abx:gf:event_type", EventType.IMPRESSION.eventName);
                map.put("abx:gf:campaign_id", message.campaignId);

                // Image fields are added only for layouts with an image and only when the bitmap
                // for the current orientation is already present; while it is still being retried,
                // the impression carries no image data.
                if (!message.layout.equals(MessageLayout.TEXT.layoutName)) {
                    if (portrait && message.portraitImage != null) {
                        map.put("abx:gf:image_url", message.portraitImageUrl);
                        map.put("abx:gf:is_image_downloaded", message.isPortraitImageDownloaded());
                        // getAllocationByteCount exists from API 19 and can exceed getByteCount
                        // when a bitmap's memory is reused, so older devices fall back to
                        // getByteCount.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            map.put("abx:gf:image_size", message.portraitImage.getAllocationByteCount());
                        } else {
                            map.put("abx:gf:image_size", message.portraitImage.getByteCount());
                        }
                    } else if (!portrait && message.landscapeImage != null) {
                        map.put("abx:gf:image_url", message.landscapeImageUrl);
                        map.put("abx:gf:is_image_downloaded", message.isLandscapeImageDownloaded());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            map.put("abx:gf:image_size", message.landscapeImage.getAllocationByteCount());
                        } else {
                            map.put("abx:gf:image_size", message.landscapeImage.getByteCount());
                        }
                    }
                }

                // Keys carry the abx:gf: prefix, and parseValueWithDataType with FixType.PREFIX
                // converts the map before it is wrapped in an EventParams.
                dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));
            }

            // Hands the dialog to the caller after it is shown; on dismissal the same observer
            // later receives null.
            dismissObserver.update(dialog);
        } catch (Exception e) {
            AbxLog.e("CreateInAppMessage : exception\n " + e, true);
        }
    }

    private void onCancel(IObserver dismissObserver, final DialogInterface dialogInterface) {
        dismissAndNotify(dismissObserver);
    }

    private void onDismiss(IObserver dismissObserver, final DialogInterface dialogInterface) {
        dismissAndNotify(dismissObserver);
    }

    /**
     * In portrait the width is 85% of the screen width; text layouts start square and grow to 1.5
     * times the width when the measured text is tall. For example, with widthPixels 1200 the width
     * is 1020, the growth threshold is 714 for TEXT and 612 for IMAGE_AND_TEXT, and the grown
     * height is 1530. Image-only portrait keeps the height from the layout XML. In landscape the
     * height is 85% of the screen height and the width is set from it.
     */
    public static void sizeModal(final View view, final boolean portrait, Activity activity, InAppMessage message) {
        RelativeLayout modal = view.findViewById(R.id.com_selvedex_inappmessage_modal);
        if (portrait) {
            int width = (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.85);
            modal.getLayoutParams().width = width;
            if (MessageLayout.IMAGE_AND_TEXT.layoutName.equals(message.layout) || MessageLayout.TEXT.layoutName.equals(message.layout)) {
                modal.getLayoutParams().height = width;

                TextView header = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
                TextView text = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

                int headerTextHeight = 0;
                int bodyTextHeight = 0;

                // If either text view is missing, the exception leaves one or both heights at 0,
                // so the modal stays square instead of crashing the build.
                try {
                    headerTextHeight = measureTextHeight(header);
                    bodyTextHeight = measureTextHeight(text);
                } catch (NullPointerException exception) {
                    AbxLog.d("InAppMessage setText : " + exception, true);
                }

                // TEXT tolerates more text (70% of the width) before growing than IMAGE_AND_TEXT
                // (60%).
                if ((headerTextHeight + bodyTextHeight) > (width * 0.7)
                        && MessageLayout.TEXT.layoutName.equals(message.layout)) {
                    modal.getLayoutParams().height = (int) (width * 1.5);
                } else if (headerTextHeight + bodyTextHeight > (width * 0.6)
                        && MessageLayout.IMAGE_AND_TEXT.layoutName.equals(message.layout)) {
                    modal.getLayoutParams().height = (int) (width * 1.5);
                }
            }
        } else {
            int height = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.85);
            modal.getLayoutParams().height = height;

            if (MessageLayout.IMAGE_AND_TEXT.layoutName.equals(message.layout) || MessageLayout.TEXT.layoutName.equals(message.layout)) {
                modal.getLayoutParams().width = height;
            } else {
                if (message.landscapeImage != null) {
                    // Float division keeps the bitmap's aspect ratio: with a height of 850 and a
                    // 1600x900 bitmap the width becomes 1600/900*850 = 1511. Without a bitmap the
                    // modal falls back to square.
                    modal.getLayoutParams().width = (int) ((float) message.landscapeImage.getWidth() / message.landscapeImage.getHeight() * height);
                } else {
                    modal.getLayoutParams().width = height;
                }
            }
        }
    }

    /**
     * Shows the bitmap for the current orientation. If it is null, shows a progress bar and starts
     * the retry timer.
     */
    public final void bindImage(final View view, final boolean portrait, final InAppMessage message, final InAppMessageDialog dialog,
                  final Activity activity) {
        // Called on the UI thread, first from createModal and later from the timer when an image
        // arrives or the default image is tapped.
        final Bitmap bitmap;
        if (portrait) {
            bitmap = message.portraitImage;
        } else {
            bitmap = message.landscapeImage;
        }

        final ImageView imageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_imageview);
        final ProgressBar progressBar = view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar);
        final ImageView defaultImageView = view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview);
        final LinearLayout defaultImageLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_default_imageview_layout);
        final FrameLayout progressBarLayout = view.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar_layout);

        // With no bitmap, only the progress spinner is visible while the timer tries to fetch the
        // image.
        if (bitmap == null) {
            progressBarLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            // Retries loading the image on each tick; shows the default image when time runs out
            retryTimer = new CountDownTimer(9000L, 3000L) {
                @Override
                public void onTick(long l) {
                    // Stops queueing fetches once the dialog is gone.
                    if (dialog != null && dialog.isShowing()) {
                        // The lookup runs on the DAO's executor so it does not block the UI
                        // thread; the result is applied back on the UI thread.
                        manager.executor.submit(() -> fetchImage(message, portrait, view, activity, dialog));
                    }
                }

                private void fetchImage(final InAppMessage message, final boolean portrait, final View view, final Activity activity, final InAppMessageDialog dialog) {
                    // A null field means the image already arrived or the dialog closed, so later
                    // queued fetches exit early.
                    if (retryTimer == null) {
                        return;
                    }
                    HashMap<String, Object> image = manager.getAndSaveImageInfo(message.campaignId, portrait ? "portrait" : "landscape", true);
                    // A null result leaves the message unchanged, and the next tick tries again.
                    if (image != null) {
                        if (portrait) {
                            message.portraitImage = (Bitmap) image.get(MessageDataKey.IMAGE_BITMAP.dataKey);
                            message.portraitImageUrl = (String) image.get(MessageDataKey.IMAGE_URL.dataKey);
                            message.portraitImageDownloaded = (Boolean) image.get(MessageDataKey.IS_DOWNLOADED.dataKey);
                        } else {
                            message.landscapeImage = (Bitmap) image.get(MessageDataKey.IMAGE_BITMAP.dataKey);
                            message.landscapeImageUrl = (String) image.get(MessageDataKey.IMAGE_URL.dataKey);
                            message.landscapeImageDownloaded = (Boolean) image.get(MessageDataKey.IS_DOWNLOADED.dataKey);
                        }
                        // The click action is refreshed as well, because bindImage reads the
                        // message's click action id and action when it attaches the image's click
                        // listener.
                        message.setClickAction((String) image.get(MessageDataKey.CLICK_ACTION.dataKey));
                        // View changes must run on the UI thread. Sizing runs before the rebind so
                        // the landscape width can follow the aspect ratio of the bitmap that was
                        // just fetched; bindImage now finds a non-null bitmap and takes the branch
                        // that shows it and cancels the timer.
                        activity.runOnUiThread(() -> {
                            sizeModal(view, portrait, activity, message);
                            rebuildModal(view, portrait, message, dialog, activity);
                        });
                        // Clearing the field also stops any fetch already queued by an earlier
                        // tick from replacing the bitmap again. It is read once, as the UI thread
                        // may clear it meanwhile.
                        CountDownTimer running = retryTimer;
                        if (running != null) {
                            running.cancel();
                            retryTimer = null;
                        }
                    }
                }

                private void rebuildModal(final View view, final boolean portrait, final InAppMessage message,
                                          final InAppMessageDialog dialog, final Activity activity) {
                    // Re-entering bindImage reuses the normal path; with a bitmap present, it
                    // shows the image and stops the timer.
                    bindImage(view, portrait, message, dialog, activity);
                }

                @Override
                public void onFinish() {
                    // Runs only while the dialog is still showing; tapping the default image
                    // reruns bindImage, which shows the bitmap if it arrived meanwhile, or
                    // otherwise starts a fresh retry countdown.
                    if (dialog != null && dialog.isShowing()) {
                        activity.runOnUiThread(() -> showDefaultImage(defaultImageLayout, progressBarLayout, progressBar, imageView));
                        defaultImageView.setOnClickListener(clickedView -> onDefaultImageClick(activity, view, portrait, message, dialog, clickedView));
                    }
                    cancel();
                }

                private void showDefaultImage(final LinearLayout defaultImageLayout, final FrameLayout progressBarLayout,
                                              final ProgressBar progressBar, final ImageView imageView) {
                    defaultImageLayout.setVisibility(View.VISIBLE);
                    progressBarLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                }

                // originalModal is the modal's root view that bindImage needs; the clicked view
                // parameter is not used.
                private void onDefaultImageClick(final Activity activity, final View originalModal, final boolean portrait, final InAppMessage message, final InAppMessageDialog dialog, final View view) {
                    activity.runOnUiThread(() -> reshowModal(originalModal, portrait, message, dialog, activity));
                }

                private void reshowModal(final View view, final boolean portrait, final InAppMessage message,
                                         final InAppMessageDialog dialog, final Activity activity) {
                    bindImage(view, portrait, message, dialog, activity);
                }
            }.start();
        } else {
            // An image is available, so any retry still pending is stopped before it can rebind.
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }

            imageView.setVisibility(View.VISIBLE);

            progressBar.setVisibility(View.GONE);
            progressBarLayout.setVisibility(View.GONE);
            defaultImageLayout.setVisibility(View.GONE);

            // CENTER_CROP fills the image view and crops whatever overflows the modal's aspect
            // ratio.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setImageBitmap(bitmap);

            // The image is clickable only when the message has a click action id;
            // handleModalAction is passed to the listener as its callback.
            if (message.getClickActionId() != null) {
                imageView.setOnClickListener(new ButtonClickListener(message.campaignId, message.getClickActionId(), message.getClickAction(),
                                                                     message.getClickUrl(), dialog, () -> handleModalAction(message), manager));
            }
        }
    }

    /**
     * Reports a click with the image's action id. For the four closing actions it also stops the
     * retry timer so that no fetch reshapes the modal after the user has closed it; other actions
     * leave the timer running.
     */
    private void handleModalAction(InAppMessage message) {
        final HashMap<String, Object> map = new HashMap<>();
        map.put("abx:gf:action_id", message.getClickActionId());
        map.put("abx:gf:event_type", EventType.CLICK.eventName);
        map.put("abx:gf:campaign_id", message.campaignId);
        dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));

        if (ButtonAction.CLOSE.actionName.equals(message.getClickAction()) ||
                ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(message.getClickAction()) ||
                ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(message.getClickAction()) ||
                ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(message.getClickAction())) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }
    }

    /**
     * Any colour string Color.parseColor rejects throws up to createModal's catch. A gravity name
     * outside the three known ones keeps the gravity from the layout XML.
     */
    private static void bindText(View view, InAppMessage message) {
        RelativeLayout textLayout = view.findViewById(R.id.com_adbirx_inappmessage_modal_text_and_button_layout);
        TextView headerText = view.findViewById(R.id.com_selvedex_inappmessage_modal_header_text);
        TextView text = view.findViewById(R.id.com_selvedex_inappmessage_modal_message_text);

        headerText.setText(message.title);
        headerText.setVisibility(View.VISIBLE);
        headerText.setTextColor(Color.parseColor(message.titleColor));

        text.setText(message.body);
        text.setVisibility(View.VISIBLE);
        text.setTextColor(Color.parseColor(message.bodyColor));

        if (TextGravity.CENTER.gravityName.equals(message.textGravity)) {
            headerText.setGravity(Gravity.CENTER);
            text.setGravity(Gravity.CENTER);
        } else if (TextGravity.RIGHT.gravityName.equals(message.textGravity)) {
            headerText.setGravity(Gravity.RIGHT);
            text.setGravity(Gravity.RIGHT);
        } else if (TextGravity.LEFT.gravityName.equals(message.textGravity)) {
            headerText.setGravity(Gravity.LEFT);
            text.setGravity(Gravity.LEFT);
        }

        // Gives the text area the same background colour as the modal container.
        textLayout.setBackgroundColor(Color.parseColor(message.backgroundColor));
    }

    /**
     * Used both for zero buttons and for an invalid button count.
     */
    private static void hideButtons(View view) {
        LinearLayout singleLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_single);
        LinearLayout dualLayout = view.findViewById(R.id.com_selvedex_inappmessage_modal_button_layout_dual);

        singleLayout.setVisibility(View.GONE);
        dualLayout.setVisibility(View.GONE);
    }

    /**
     * index selects the button's configuration on the message: 0 for the single or first button
     * and 1 for the second. It supplies the text, colours, action id, action and URL.
     */
    private void styleButton(final InAppMessageDialog dialog, final Button button, final InAppMessage message, int index) {
        button.setText(message.getButtonText(index));
        button.setTextColor(Color.parseColor(message.getButtonTextColor(index)));

        GradientDrawable backgroundDrawable = new GradientDrawable();
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        // Draws a 5 px border in the button's border colour around a rectangle filled with its
        // background colour.
        backgroundDrawable.setStroke(5, Color.parseColor(message.getButtonBorderColor(index)));
        backgroundDrawable.setColor(Color.parseColor(message.getButtonBackgroundColor(index)));

        // setBackground exists from API 16; older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            button.setBackground(backgroundDrawable);
        } else {
            button.setBackgroundDrawable(backgroundDrawable);
        }

        button.setOnClickListener(new ButtonClickListener(message.campaignId, message.getButtonActionId(index), message.getButtonAction(index), message.getButtonUrl(index), dialog,
                                                          () -> handleButtonAction(message, index), manager));
    }

    /**
     * Same event and timer handling as handleModalAction, but with the action id and action taken
     * from the button at index.
     */
    private void handleButtonAction(InAppMessage message, int index) {
        final HashMap<String, Object> map = new HashMap<>();
        map.put("abx:gf:event_type", EventType.CLICK.eventName);
        map.put("abx:gf:action_id", message.getButtonActionId(index));
        map.put("abx:gf:campaign_id", message.campaignId);
        dispatchEvent(new EventParams("abx", "in_app_message_action", CommonUtils.parseValueWithDataType(map, CommonUtils.FixType.PREFIX), 0L, 0L));

        if (ButtonAction.CLOSE.actionName.equals(message.getButtonAction(index)) ||
                ButtonAction.WEBLINK_AND_CLOSE.actionName.equals(message.getButtonAction(index)) ||
                ButtonAction.DEEPLINK_AND_CLOSE.actionName.equals(message.getButtonAction(index)) ||
                ButtonAction.DONT_SHOW_ME_TODAY_AND_CLOSE.actionName.equals(message.getButtonAction(index))) {
            if (retryTimer != null) {
                retryTimer.cancel();
                retryTimer = null;
            }
        }
    }

    // region CloseButton

    private void onCloseClick(InAppMessageDialog dialog, IObserver dismissObserver, View view) {
        // dismiss fires the dialog's dismiss listener, so dismissAndNotify runs a second time; it
        // only clears state and reports null, so the repeat is harmless.
        if (dialog != null) {
            dialog.dismiss();
        }
        dismissAndNotify(dismissObserver);
    }

    /**
     * Clears the shown flag so the next createModal can build a modal, stops any retry so no fetch
     * touches the dismissed views, and tells the caller the dialog is gone by passing null.
     */
    private void dismissAndNotify(IObserver<InAppMessageDialog> dismissObserver) {
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.getAndSet(false);
        if (retryTimer != null) {
            retryTimer.cancel();
            retryTimer = null;
        }
        if (dismissObserver != null) {
            dismissObserver.update(null);
        }
    }
    // endregion CloseButton

    private void dispatchEvent(EventParams eventParams) {
        // Delivery is synchronous on the calling thread, so a slow observer delays the UI-thread
        // code that sent the event.
        for (IObserver<EventParams> observer : observers) {
            observer.update(eventParams);
        }
    }
}
