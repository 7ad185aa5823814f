/*
 * Robolectric tests for in-app messages: how modal, full-screen and sticky-banner dialogs render
 * after a trigger event, and how the DAO stores campaign responses and picks one campaign for a
 * trigger. UI tests call startWith, which runs the SDK against the test server with in-app
 * messages switched on and the campaign list fetched. They then call trigger, which schedules
 * "purchase" and drains the repository executor and the main looper. DAO tests build an
 * InAppMessageDao directly over a fresh dispatcher through dao(). campaign and response build the
 * JSON the server returns, and individual tests then edit caps, time windows or contents.
 */
package io.selvedex.sdk.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import io.selvedex.sdk.R;
import io.selvedex.sdk.Selvedex;
import io.selvedex.sdk.component.ActionTracker;
import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.inappmessage.InAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.standin.SelvedexServer;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InAppMessageTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private SelvedexServer server;

    @Before
    public void setUp() throws Exception {
        server = SelvedexServer.start();
        server.clear();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 60x40 PNG is served under "p.png"; withImage points campaigns at it.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.images.put("p.png", png.toByteArray());
        // The shown flag is a process-wide singleton, so it is reset to false before each test so
        // a dialog left from an earlier test does not carry over.
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(false);
    }

    /** A campaign shown on "purchase", at any time, within its caps. */
    static JSONObject campaign(String id, String type, String layout, int priority) throws Exception {
        // The button's action id is the campaign id plus "-b0"; the modal test looks for this
        // value, "modal-1-b0", in the sent events.
        JSONObject action = new JSONObject().put("id", id + "-b0").put("type", "close");
        // The 2020–2099 window keeps the campaign active, caps of 0 and an empty available_time
        // impose no limit in these tests, and the trigger `custom:purchase` is what "purchase"
        // matches.
        return new JSONObject()
                .put("campaign_id", id).put("type", type).put("layout", layout)
                .put("start_datetime", "2020-01-01T00:00:00").put("end_datetime", "2099-01-01T00:00:00")
                .put("last_updated_datetime", "2024-01-01T00:00:00.0000000Z")
                .put("page_orientation", new JSONArray().put("portrait").put("landscape"))
                .put("timezone_offset", 0).put("timezone_type", "Global")
                .put("contents", new JSONObject()
                        .put("bg_style", new JSONObject().put("bg_color", "#FFFFFF").put("overlay_color", "#80000000"))
                        .put("text", new JSONObject().put("title", id + " title").put("title_color", "#112233")
                                .put("body", id + " body").put("body_color", "#445566").put("align", "center"))
                        .put("buttons", new JSONArray().put(new JSONObject().put("text", "Close").put("text_color", "#FFFFFF")
                                .put("bg_color", "#3366FF").put("border_color", "#3366FF").put("action", action)))
                        .put("default_close_button", new JSONObject().put("color", "#000000").put("bg_color", "#FFFFFF"))
                        .put("sticky_banner_option", new JSONObject().put("align", "top")))
                .put("frequency_cap", new JSONObject().put("per_session", 0).put("per_user", 0))
                .put("triggers", new JSONArray().put(new JSONObject().put("evt", "custom:purchase").put("type", "inappevent").put("priority", priority)))
                .put("available_time", new JSONArray());
    }

    static String response(String checksum, JSONObject... campaigns) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject campaign : campaigns) {
            list.put(campaign);
        }
        // A normal "ok" response: the given checksum, 60 minutes to expiry, and the campaigns in
        // the order passed.
        return new JSONObject().put("data", new JSONObject().put("status", "ok").put("checksum", checksum)
                .put("minutes_to_expiry", 60).put("in_app_messages", list)).toString();
    }

    private void withImage(JSONObject campaign) throws Exception {
        // The same image URL is used for portrait and landscape, so the image shows in either
        // orientation.
        String url = server.baseUrl() + "/images/p.png";
        campaign.getJSONObject("contents").put("image", new JSONObject()
                .put("url", new JSONObject().put("portrait", url).put("landscape", url))
                .put("click_action", new JSONObject().put("id", "img").put("type", "close")));
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times, 25 ms apart, about 5 seconds in total, then asserts the condition
        // one last time so a timeout fails with a clear assertion.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts the SDK with in-app messages active, fetches the campaigns and starts an activity. */
    private RepositoryImpl startWith(JSONObject campaign) throws Exception {
        server.appConfig = "{\"in_app_message_active\":1}";
        // The checksum is "c-" plus the campaign id, which the wait below looks for to know the
        // response was stored.
        server.campaigns = response("c-" + campaign.getString("campaign_id"), campaign);
        Selvedex sdk = Selvedex.start(context, "app-1", "secret");
        RepositoryImpl repository = (RepositoryImpl) sdk.dataStore;
        // Fetching in-app messages is only meaningful once the config flag from the server has
        // been stored as 1.
        await(() -> repository.storage.getLong(StorageKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) == 1L);
        repository.requestInAppMessages();
        await(() -> repository.storage.getString(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, "").startsWith("c-"));
        // Blocking on an empty task acts as a barrier, so database work queued before it, such as
        // saving campaigns, is done before the activity starts.
        repository.database.executor.submit(() -> { }).get();
        Robolectric.buildActivity(Activity.class).setup();
        // Same barrier on the repository executor, for work started by the new activity.
        repository.executor.submit(() -> { }).get();
        return repository;
    }

    /** Fires the trigger and returns the dialog it shows, or null. */
    private Dialog trigger(RepositoryImpl repository) throws Exception {
        // getLatestDialog keeps returning the last dialog ever shown, so the result is compared
        // with this one to spot a dialog created by this trigger.
        Dialog before = ShadowDialog.getLatestDialog();
        repository.scheduleInAppMessage("purchase");
        repository.executor.submit(() -> { }).get();
        // The dialog is built on the main thread after the executor hands work over, so the main
        // looper must run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest != before && latest != null && latest.isShowing() ? latest : null;
    }

    private String sentEvents(RepositoryImpl repository) throws Exception {
        // Pausing the session flushes queued events; the received list is turned into a string so
        // tests can look for substrings.
        repository.pauseSession();
        await(() -> !server.received("/events").isEmpty());
        return server.received("/events").toString();
    }

    @Test
    public void modalShowsImageTextAndButtonsAndRecordsImpressionAndClick() throws Exception {
        JSONObject modal = campaign("modal-1", "modal", "image_and_text", 1);
        withImage(modal);
        RepositoryImpl repository = startWith(modal);
        Dialog dialog = trigger(repository);
        assertNotNull(dialog);
        assertEquals("modal-1 title", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
        // The body color "#445566" has no alpha, so the view holds it fully opaque, as 0xFF445566.
        assertEquals(0xFF445566, ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_message_text)).getCurrentTextColor());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_selvedex_inappmessage_modal_imageview).getVisibility());
        assertEquals("Close", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_single)).getText().toString());

        // Clicking the single close button dismisses the dialog and records both an impression and
        // a click with the button's action id.
        dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        String events = sentEvents(repository);
        assertTrue(events.contains("\"abx:gf:event_type\":\"string:impression\""));
        assertTrue(events.contains("\"abx:gf:action_id\":\"string:modal-1-b0\""));
        // The last tracked action is the button's close action, marked as closing the message.
        ActionTracker.TrackedAction last = ActionTracker.ActionTrackerHolder.getInstance().actions
                .get(ActionTracker.ActionTrackerHolder.getInstance().actions.size() - 1);
        assertEquals("close", last.action);
        assertTrue(last.closesMessage);
    }

    @Test
    public void fullScreenImageDontShowTodayKeepsItHidden() throws Exception {
        JSONObject fullScreen = campaign("full-1", "full_screen", "image", 1);
        withImage(fullScreen);
        // Replacing the button action with `dont_show_me_today_and_close` means a click must also
        // suppress the campaign.
        fullScreen.getJSONObject("contents").getJSONArray("buttons").getJSONObject(0)
                .getJSONObject("action").put("type", "dont_show_me_today_and_close");
        RepositoryImpl repository = startWith(fullScreen);
        Dialog dialog = trigger(repository);
        assertNotNull(dialog);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_selvedex_inappmessage_fullscreen_imageview).getVisibility());
        dialog.findViewById(R.id.com_selvedex_inappmessage_fullscreen_button_single).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The same trigger shows nothing afterwards, although the campaign has no frequency caps.
        assertNull(trigger(repository));
    }

    @Test
    public void stickyBannerShowsAtTheTopWithItsText() throws Exception {
        RepositoryImpl repository = startWith(campaign("banner-1", "sticky_banner", "text", 1));
        Dialog dialog = trigger(repository);
        assertNotNull(dialog);
        assertEquals("banner-1 body", ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_slideup_textview)).getText().toString());
        // `sticky_banner_option.align` "top" places the banner window at the top gravity.
        assertEquals(Gravity.TOP, dialog.getWindow().getAttributes().gravity);
        repository.dismissInAppDialog();
        assertFalse(dialog.isShowing());
    }

    /**
     * Set by dao(), so DAO tests can read what the DAO wrote through the same dispatcher.
     */
    private EventDispatcher storage;

    private InAppMessageDao dao() {
        // Each call builds a new dispatcher over the default storage backend, sharing the
        // application context with any SDK started earlier in the test.
        storage = new EventDispatcher(new io.selvedex.sdk.core.repository.storage.DefaultStorageBackend(context),
                new io.selvedex.sdk.component.DefaultFallbackComponent());
        return new InAppMessageDao(context, storage);
    }

    @Test
    public void saveApiResponseKeepsCampaignsWhenUnchangedOrNoneActiveAndStopsAtABadDate() throws Exception {
        InAppMessageDao dao = dao();
        dao.saveApiResponse(response("c1", campaign("a", "modal", "text", 1)));
        assertEquals("c1", storage.getString(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, null));
        // An "unchanged" response keeps the stored campaigns.
        dao.saveApiResponse(new JSONObject().put("data", new JSONObject().put("status", "unchanged")
                .put("checksum", "c2").put("minutes_to_expiry", 30)).toString());
        // An "ok" response with the no-active-campaign checksum and no list still updates minutes
        // to expiry to 30. Campaign "a" saved first is still returned afterwards.
        dao.saveApiResponse(new JSONObject().put("data", new JSONObject().put("status", "ok")
                .put("checksum", "__no_active_campaign__").put("minutes_to_expiry", 30)).toString());
        assertEquals(30, storage.getInt(StorageKeys.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0));
        assertEquals("a", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);

        JSONObject badDate = campaign("b", "modal", "text", 9).put("start_datetime", "next tuesday");
        // Campaigns are stored in list order and storing stops at the unparsable start date.
        // Priority 9 would beat c's 1, so "c" winning shows "b" was never saved, and the stored
        // checksum becomes the no-active-campaign marker instead of "c3".
        dao.saveApiResponse(response("c3", campaign("c", "modal", "text", 1), badDate));
        assertEquals("__no_active_campaign__", storage.getString(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, null));
        assertEquals("c", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);
    }

    @Test
    public void higherPriorityThenNewerCampaignWins() throws Exception {
        InAppMessageDao dao = dao();
        JSONObject newer = campaign("newer", "modal", "text", 1).put("last_updated_datetime", "2025-01-01T00:00:00.0000000Z");
        // Priority 2 beats priority 1. Asking twice returns "high" both times, so picking a
        // campaign does not use it up when caps are 0.
        dao.saveApiResponse(response("c1", campaign("low", "modal", "text", 1), campaign("high", "modal", "text", 2), newer));
        assertEquals("high", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);
        assertEquals("high", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);
        dao.saveApiResponse(response("c2", campaign("low", "modal", "text", 1), newer));
        // With equal priority, the later last_updated_datetime wins: 2025 beats 2024.
        assertEquals("newer", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);
    }

    private static JSONObject openAt(JSONObject campaign, String zoneType, TimeZone zone, boolean now) throws Exception {
        // Opens the campaign for today's weekday in the given zone. The weekday is written "Thur"
        // for Thursday instead of the formatter's "Thu".
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE", Locale.ENGLISH);
        dayFormat.setTimeZone(zone);
        String day = dayFormat.format(new Date());
        java.util.Calendar calendar = java.util.Calendar.getInstance(zone);
        // Minute of the day in that zone, for example 13:20 gives 800.
        int minute = calendar.get(java.util.Calendar.HOUR_OF_DAY) * 60 + calendar.get(java.util.Calendar.MINUTE);
        // For now, the window is 795–805, clamped to 0 and 1439 near midnight. For later, it
        // starts an hour ahead, 860–861, wrapping past 1440, so 23:30 (1410) gives 30–31 on the
        // same listed day.
        int start = now ? Math.max(0, minute - 5) : (minute + 60) % 1440;
        return campaign.put("timezone_type", zoneType).put("available_time", new JSONArray().put(new JSONObject()
                .put("days", new JSONArray().put("Thu".equals(day) ? "Thur" : day))
                .put("start_min", start).put("end_min", now ? Math.min(1439, minute + 5) : start + 1)));
    }

    @Test
    public void availableDaysAndMinutesInGlobalAndLocalTime() throws Exception {
        InAppMessageDao dao = dao();
        TimeZone deviceZone = TimeZone.getDefault();
        // The device zone is set to GMT+05:00 so it differs from the campaign's +9 offset; the
        // finally block restores it because the default zone is JVM-wide.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            // A "Global" campaign with offset 9 is open when its window is computed in GMT+09:00,
            // not in device time.
            dao.saveApiResponse(response("c1", openAt(campaign("global", "modal", "text", 1).put("timezone_offset", 9), "Global", TimeZone.getTimeZone("GMT+09:00"), true)));
            assertEquals("global", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);
            dao.saveApiResponse(response("c2", openAt(campaign("local", "modal", "text", 1), "Local", TimeZone.getDefault(), true)));
            assertEquals("local", dao.getInAppMessageByTriggerEvent("purchase", true).campaignId);
            // A window starting an hour from now is closed, so no campaign is returned.
            dao.saveApiResponse(response("c3", openAt(campaign("later", "modal", "text", 1), "Local", TimeZone.getDefault(), false)));
            assertNull(dao.getInAppMessageByTriggerEvent("purchase", true));
            dao.saveApiResponse(response("c4", campaign("portrait-only", "modal", "text", 1)
                    .put("page_orientation", new JSONArray().put("portrait"))));
            // With the boolean argument false, a campaign listing only portrait orientation is not
            // returned.
            assertNull(dao.getInAppMessageByTriggerEvent("purchase", false));
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void perSessionPerUserAndPerPeriodCaps() throws Exception {
        JSONObject perSession = campaign("session", "modal", "text", 1);
        perSession.getJSONObject("frequency_cap").put("per_session", 1);
        RepositoryImpl repository = startWith(perSession);
        // A per-session cap of 1 allows one showing; the dialog is dismissed so the next trigger's
        // result reflects the cap and not an open dialog.
        Dialog first = trigger(repository);
        first.dismiss();
        assertNull(trigger(repository));
        // Resetting the session count allows the campaign to show again.
        repository.resetFrequencyCapPerSession();
        assertNotNull(trigger(repository));

        InAppMessageDao dao = dao();
        JSONObject perUser = campaign("user", "modal", "text", 1);
        perUser.getJSONObject("frequency_cap").put("per_user", 1);
        JSONObject perPeriod = campaign("period", "modal", "text", 1);
        // A cap of 2 showings per 60-minute period.
        perPeriod.getJSONObject("frequency_cap").put("per_period", new JSONObject().put("period_in_minutes", 60).put("per_period", 2));
        dao.saveApiResponse(response("c1", perUser));
        assertNotNull(dao.getInAppMessageByTriggerEvent("purchase", true));
        // A per-user cap of 1 allows one pick, then none.
        assertNull(dao.getInAppMessageByTriggerEvent("purchase", true));
        dao.saveApiResponse(response("c2", perPeriod));
        assertNotNull(dao.getInAppMessageByTriggerEvent("purchase", true));
        assertNotNull(dao.getInAppMessageByTriggerEvent("purchase", true));
        // The third pick within the same period is refused.
        assertNull(dao.getInAppMessageByTriggerEvent("purchase", true));
    }

    @Test
    public void imageStillDownloadingShowsProgressThenRetries() throws Exception {
        JSONObject modal = campaign("slow", "modal", "image", 1);
        withImage(modal);
        // The image is removed from the server before startup, so the first display cannot have
        // it.
        byte[] image = server.images.remove("p.png");
        RepositoryImpl repository = startWith(modal);
        Dialog dialog = trigger(repository);
        // While the image is missing, the modal shows its progress bar in place of the image view.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.com_selvedex_inappmessage_modal_imageview).getVisibility());

        server.images.put("p.png", image);
        // Advancing the main looper clock by 3100 ms runs a delayed retry due within that span.
        // The database barrier and a further idle let the download finish and the view update.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(3100));
        repository.database.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.com_selvedex_inappmessage_modal_imageview).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.com_adbirx_inappmessage_modal_progressbar).getVisibility());
    }

    @Test
    public void unknownTypeOrLayoutShowsNothing() throws Exception {
        // A campaign type the builder does not handle, "popup", produces no dialog.
        RepositoryImpl repository = startWith(campaign("popup", "popup", "text", 1));
        assertNull(trigger(repository));
        // A modal with the unhandled layout "video" is passed straight to the builder, and no new
        // dialog appears after the main looper runs.
        new io.selvedex.sdk.inappmessage.InAppModalBuilder(dao()).show(
                Robolectric.buildActivity(Activity.class).setup().get(),
                new InAppMessage("v", "modal", "video", null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null), d -> { });
        Dialog before = ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(before, ShadowDialog.getLatestDialog());
    }
}
