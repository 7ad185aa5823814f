/*
 * Shows in-app messages end to end against SelvedexServer. It builds three campaigns (modal, full
 * screen and sticky banner), each with its own custom trigger and a shared downloaded image. It
 * starts the SDK and polls storage until the config and the campaign checksum arrive, then drains
 * the executors. For each trigger it records the event, prints the dialog's view tree, saves a
 * rendering and presses a button. Finally it fires two triggers again, flushes, and prints the
 * in-app events from the next /events batch.
 */
package io.selvedex.sdk.repository;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.Selvedex;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.standin.SelvedexServer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Fetches three campaigns from the stand-in server and shows each on its trigger event. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InAppExample {
    /**
     * Taken from sdk.dataStore by a cast, giving access to its executor, storage and database.
     */
    private RepositoryImpl repository;
    private Selvedex sdk;

    /**
     * Mutates the campaign in place, setting the first trigger's event to "custom:" plus the name,
     * and returns the same object for chaining.
     */
    private static JSONObject withTrigger(JSONObject campaign, String event) throws Exception {
        campaign.getJSONArray("triggers").getJSONObject(0).put("evt", "custom:" + event);
        return campaign;
    }

    /**
     * Records a custom event, lets the repository executor and the main looper run the resulting
     * work, and returns the dialog that appeared, or null.
     */
    private Dialog fire(String event) throws Exception {
        // The latest dialog is captured before the event so that a new one can be told apart by
        // identity.
        Dialog before = ShadowDialog.getLatestDialog();
        sdk.session.recordEvent(new EventParams("custom", event, null, 0L, 0L));
        // Waiting on an empty task returns only after the work queued ahead of it on this executor
        // has run.
        repository.executor.submit(() -> { }).get();
        // Dialogs are shown from main-looper work, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        System.out.println("== trigger " + event + ": " + (latest != before && latest != null && latest.isShowing() ? "dialog shown" : "no dialog"));
        // Returns null when no new dialog was created, even if the older one is still showing.
        return latest != before ? latest : null;
    }

    private static void describe(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id print no name, because resource names exist only for real ids.
        String name = view.getId() == View.NO_ID ? "" : " " + view.getResources().getResourceEntryName(view.getId());
        // The mask drops the alpha byte. For example, a colour of 0xFF3366FF prints as #3366FF.
        String text = view instanceof TextView ? String.format(" \"%s\" #%06X", ((TextView) view).getText(), ((TextView) view).getCurrentTextColor() & 0xFFFFFF) : "";
        System.out.println(indent + view.getClass().getSimpleName() + name + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /**
     * Lays the dialog's decor view out 360 px wide and at most 640 px tall, draws it into a
     * bitmap, and writes that bitmap as a PNG file.
     */
    private static void save(Dialog dialog, String file) throws Exception {
        View root = dialog.getWindow().getDecorView();
        int width = 360;
        int height = 640;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, width, root.getMeasuredHeight());
        // createBitmap rejects a zero height, so a view that measures 0 px tall still gets a 1 px
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(1, root.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    @Test
    public void run() throws Exception {
        SelvedexServer server = SelvedexServer.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // Fills the picture with one opaque colour so the image shows up clearly in the saved
        // renderings.
        picture.eraseColor(0xFFE08A2C);
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        server.images.put("p.png", png.toByteArray());
        String url = server.baseUrl() + "/images/p.png";
        // The same URL serves both orientations, and tapping the image performs a close action
        // with id "img".
        JSONObject image = new JSONObject().put("url", new JSONObject().put("portrait", url).put("landscape", url))
                .put("click_action", new JSONObject().put("id", "img").put("type", "close"));

        JSONObject modal = withTrigger(InAppMessageTest.campaign("modal-1", "modal", "image_and_text", 1), "open_modal");
        // put returns the contents object, so the chain appends a second, outlined "Later" button
        // whose action is close.
        modal.getJSONObject("contents").put("image", image).getJSONArray("buttons").put(new JSONObject().put("text", "Later")
                .put("text_color", "#3366FF").put("bg_color", "#FFFFFF").put("border_color", "#3366FF")
                .put("action", new JSONObject().put("id", "later").put("type", "close")));
        // Limits the modal to one showing per session, which the repeated open_modal trigger near
        // the end puts to the test.
        modal.getJSONObject("frequency_cap").put("per_session", 1);
        JSONObject full = withTrigger(InAppMessageTest.campaign("full-1", "full_screen", "image", 1), "open_full");
        // Renames the full-screen campaign's first button and changes its action type to
        // dont_show_me_today_and_close.
        full.getJSONObject("contents").put("image", image).getJSONArray("buttons").getJSONObject(0).put("text", "Not today")
                .getJSONObject("action").put("type", "dont_show_me_today_and_close");
        JSONObject banner = withTrigger(InAppMessageTest.campaign("banner-1", "sticky_banner", "text", 1), "open_banner");
        banner.getJSONObject("contents").put("image", image);
        // Marks in-app messages as active. The loop below waits until the SDK has stored this flag
        // as 1.
        server.appConfig = "{\"in_app_message_active\":1}";
        // The response is named "example", which is the checksum value the second polling loop
        // waits for.
        server.campaigns = InAppMessageTest.response("example", modal, full, banner);

        sdk = Selvedex.start(RuntimeEnvironment.getApplication(), "app-1", "secret");
        repository = (RepositoryImpl) sdk.dataStore;
        // Polls every 20 ms, with no timeout.
        while (repository.storage.getLong(StorageKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            Thread.sleep(20);
        }
        repository.requestInAppMessages();
        while (!"example".equals(repository.storage.getString(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, null))) {
            Thread.sleep(20);
        }
        // Drains the database executor so the fetched campaigns are written before any trigger
        // fires.
        repository.database.executor.submit(() -> { }).get();
        System.out.println("fetched campaigns: modal-1, full-1, banner-1 (images downloaded)");
        // Takes a plain Activity through its setup lifecycle before any trigger fires.
        Robolectric.buildActivity(Activity.class).setup();
        repository.executor.submit(() -> { }).get();

        Dialog dialog = fire("open_modal");
        describe(dialog.getWindow().getDecorView(), "   ");
        save(dialog, "target/inapp-modal.png");
        // The first of the modal's two buttons is pressed.
        dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first).performClick();
        dialog = fire("open_full");
        describe(dialog.getWindow().getDecorView(), "   ");
        save(dialog, "target/inapp-fullscreen.png");
        dialog.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single).performClick();
        dialog = fire("open_banner");
        describe(dialog.getWindow().getDecorView(), "   ");
        save(dialog, "target/inapp-banner.png");
        // Nothing in the banner is clicked; it is dismissed through the repository instead.
        repository.dismissInAppDialog();

        fire("open_modal");
        fire("open_full");
        // Counts the batches received so far, so the loop below can wait for exactly one new batch
        // and read it at that index.
        int batches = server.received("/events").size();
        sdk.session.flushEvents();
        while (server.received("/events").size() == batches) {
            Thread.sleep(20);
        }
        System.out.println("in-app events recorded:");
        JSONArray events = new JSONObject(server.received("/events").get(batches).body).getJSONArray("evts");
        for (int i = 0; i < events.length(); i++) {
            JSONObject param = events.getJSONObject(i).getJSONObject("param");
            // Only events carrying an in-app event type are printed; any others in the batch are
            // skipped.
            if (param.has("abx:gf:event_type")) {
                System.out.println("   " + param.getString("abx:gf:campaign_id") + " " + param.getString("abx:gf:event_type")
                        + (param.has("abx:gf:action_id") ? " " + param.getString("abx:gf:action_id") : ""));
            }
        }
    }
}
