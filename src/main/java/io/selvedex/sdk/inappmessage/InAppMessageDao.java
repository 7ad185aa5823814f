package io.selvedex.sdk.inappmessage;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Pair;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that provides access to the stored in-app messages.
 */
public final class InAppMessageDao {

    /**
     * Single worker thread, so queued image downloads run one after another in submission order
     * and off the thread that called saveApiResponse.
     */
    public ExecutorService executor;
    /**
     * Source of every readable and writable database handle used below; each method asks it for a
     * handle instead of holding one.
     */
    public DatabaseHelper dbHelper;
    /**
     * Used to resolve the private "imageDir" directory where downloaded bitmaps are written, read
     * and deleted.
     */
    public Context context;
    /**
     * Receives the checksum, expiry minutes and last response time after each parsed response.
     */
    EventDispatcher storage;

    /**
     * Builds the database helper and the download executor up front, so the object is ready for
     * saveApiResponse or a lookup as soon as it is constructed.
     */
    public InAppMessageDao(Context context, EventDispatcher storage) {
        this.dbHelper = new DatabaseHelper(context);
        this.storage = storage;
        this.context = context;
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Parses the response and branches on data.status and data.checksum. A changed set clears
     * three tables and re-inserts every campaign with its triggers, time slots, a zero counter row
     * if none exists, and image placeholders for changed URLs. Downloads wait in a local queue
     * until all rows are written and stale campaigns are purged. Missing required keys make the
     * JSON getters throw JSONException out of this method. Every branch that finishes stores the
     * checksum, minutes_to_expiry and the current time in storage.
     */
    public final void saveApiResponse(String response) throws JSONException {
        // Collects every campaign id in the response; deleteNotValidCampaignId later treats ids
        // not in this list as stale.
        ArrayList<String> downloadListCampaignId = new ArrayList<>();
        // Holds download tasks until all database writes for the response are done, so no download
        // starts against rows that are about to be deleted.
        ConcurrentLinkedQueue<Runnable> downloadQueue = new ConcurrentLinkedQueue<>();

        JSONObject jsonObjectParse = new JSONObject(response);
        JSONObject jsonObjectData = jsonObjectParse.getJSONObject("data");
        String status = jsonObjectData.getString("status");
        String checksum = jsonObjectData.getString("checksum");
        int minutesToExpiry = jsonObjectData.getInt("minutes_to_expiry");

        // The rebuild runs only when status is not "unchanged" and checksum is not the no-campaign
        // marker. If status is not "unchanged" but the checksum is the marker, the final else
        // branch runs, which saves metadata and leaves the stored tables as they are.
        if (!("unchanged".equals(status)) && !("__no_active_campaign__".equals(checksum))) {
            JSONArray inAppMessages = jsonObjectData.getJSONArray("in_app_messages");
            // InAppMessage, Triggers and AvailableTime are emptied before inserting.
            // CurrentFrequency and Image are not emptied, so view counters and downloaded images
            // carry over for campaigns that stay in the response.
            deleteAllInAppMessagesTable();
            deleteAllTriggersTable();
            deleteAllAvailableTimeTable();

            for (int i = 0; i < inAppMessages.length(); i++) {
                JSONObject inAppMessageObject = inAppMessages.getJSONObject(i);
                JSONObject inAppMessageContentObject = inAppMessageObject.getJSONObject("contents");
                JSONObject inAppMessageFrequencyCapObject = inAppMessageObject.getJSONObject("frequency_cap");
                JSONArray triggers = inAppMessageObject.getJSONArray("triggers");
                JSONArray inAppMessageAvailableTime = inAppMessageObject.getJSONArray("available_time");
                int portraitAvailable;
                int landscapeAvailable;
                String campaignId;
                String type;
                String layout;
                String bgColor;
                String overlayColorString;
                String contentsText;
                String contentsButtons;
                String defaultCloseButtonColor;
                String defaultCloseButtonBgColor;
                String stickyBannerOptionString;
                int frequencyCapPerSession;
                int frequencyCapPerUser;
                int frequencyCapForPeriodInMinutes;
                int frequencyCapForPeriodPerPeriod;
                // A start time that cannot be parsed becomes 0, and an end time that cannot be
                // parsed becomes -1. Both are treated as errors a few lines below. A missing end
                // maps to 0, meaning open-ended.
                long startDateTime = getStartDateTimeLong(inAppMessageObject.getString("start_datetime"));
                long endDateTime = getEndDateTimeLong(inAppMessageObject.optString("end_datetime"));
                long lastUpdatedTime = getLastUpdatedDateTimeLong(inAppMessageObject.getString("last_updated_datetime"));

                // Added before the date check. If parsing fails, the method returns, and in that
                // case the list is never used.
                downloadListCampaignId.add(inAppMessageObject.getString("campaign_id"));
                // On any date error the method returns at once. The three tables were already
                // cleared and hold only the campaigns inserted before this one. Checksum, expiry
                // and response time are not saved, and no queued download is submitted.
                if (startDateTime == 0 || endDateTime == -1 || lastUpdatedTime == 0) {
                    AbxLog.d("insertApiResponse2Table: DateTime Parse Error", true);
                    return;
                }
                campaignId = inAppMessageObject.getString("campaign_id");
                // Matches by substring on the JSON text of the page_orientation array, so
                // ["portrait","landscape"] sets both flags to 1. An array with neither word sets
                // both to 0.
                portraitAvailable = inAppMessageObject.getJSONArray("page_orientation").toString().contains("portrait") ? 1 : 0;
                landscapeAvailable = inAppMessageObject.getJSONArray("page_orientation").toString().contains("landscape") ? 1 : 0;
                // ext_attr, and the nested objects and arrays below, are stored as their JSON
                // text. When a key is absent or not of the expected JSON type, the column gets
                // null.
                String externalAttr = (inAppMessageObject.optJSONObject("ext_attr") == null) ? null : inAppMessageObject.getJSONObject("ext_attr").toString();
                int timezoneOffset = inAppMessageObject.optInt("timezone_offset");
                String timezoneType = inAppMessageObject.optString("timezone_type");
                type = inAppMessageObject.optString("type");
                layout = inAppMessageObject.optString("layout");
                // When bg_style is present, both bg_color and overlay_color are required and
                // getString throws if either is missing. The close-button colours below use
                // optString instead, which does not throw.
                bgColor = (inAppMessageContentObject.optJSONObject("bg_style") == null) ? null : inAppMessageContentObject.getJSONObject("bg_style").getString("bg_color");
                overlayColorString = (inAppMessageContentObject.optJSONObject("bg_style") == null) ? null : inAppMessageContentObject.getJSONObject("bg_style").getString("overlay_color");
                contentsText = (inAppMessageContentObject.optJSONObject("text") == null) ? null : inAppMessageContentObject.getJSONObject("text").toString();
                contentsButtons = (inAppMessageContentObject.optJSONArray("buttons") == null) ? null : inAppMessageContentObject.getJSONArray("buttons").toString();
                defaultCloseButtonColor = (inAppMessageContentObject.optJSONObject("default_close_button") == null) ? null : inAppMessageContentObject.getJSONObject("default_close_button").optString("color");
                defaultCloseButtonBgColor = (inAppMessageContentObject.optJSONObject("default_close_button") == null) ? null : inAppMessageContentObject.getJSONObject("default_close_button").optString("bg_color");
                stickyBannerOptionString = (inAppMessageContentObject.optJSONObject("sticky_banner_option") == null) ? null : inAppMessageContentObject.getJSONObject("sticky_banner_option").toString();
                frequencyCapPerSession = inAppMessageFrequencyCapObject.getInt("per_session");
                frequencyCapPerUser = inAppMessageFrequencyCapObject.getInt("per_user");
                // Without a per_period object both period values become 0. A per-period count of 0
                // is what the lookup takes as "no period cap".
                frequencyCapForPeriodInMinutes = (inAppMessageFrequencyCapObject.optJSONObject("per_period") == null) ? 0 : inAppMessageFrequencyCapObject.getJSONObject("per_period").getInt("period_in_minutes");
                frequencyCapForPeriodPerPeriod = (inAppMessageFrequencyCapObject.optJSONObject("per_period") == null) ? 0 : inAppMessageFrequencyCapObject.getJSONObject("per_period").getInt("per_period");
                // A writable handle is fetched again for each campaign and each trigger; all
                // inserts for one response run on the calling thread.
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                ContentValues inAppMessageValues = new ContentValues();
                inAppMessageValues.put("CampaignId", campaignId);
                inAppMessageValues.put("PortraitAvailable", portraitAvailable);
                inAppMessageValues.put("LandscapeAvailable", landscapeAvailable);
                inAppMessageValues.put("ExternalAttr", externalAttr);
                inAppMessageValues.put("TimezoneOffset", timezoneOffset);
                inAppMessageValues.put("TimezoneType", timezoneType);
                inAppMessageValues.put("Type", type);
                inAppMessageValues.put("Layout", layout);
                inAppMessageValues.put("BgStyleBgColor", bgColor);
                inAppMessageValues.put("BgStyleOverlayColor", overlayColorString);
                inAppMessageValues.put("ContentsText", contentsText);
                inAppMessageValues.put("ContentsButtons", contentsButtons);
                inAppMessageValues.put("DefaultCloseButtonColor", defaultCloseButtonColor);
                inAppMessageValues.put("DefaultCloseButtonBgColor", defaultCloseButtonBgColor);
                inAppMessageValues.put("StickyBannerOption", stickyBannerOptionString);
                inAppMessageValues.put("FrequencyCapPerSession", frequencyCapPerSession);
                inAppMessageValues.put("FrequencyCapPerUser", frequencyCapPerUser);
                inAppMessageValues.put("FrequencyCapForPeriodInMinutes", frequencyCapForPeriodInMinutes);
                inAppMessageValues.put("FrequencyCapForPeriodPerPeriod", frequencyCapForPeriodPerPeriod);
                inAppMessageValues.put("StartDateTime", startDateTime);
                inAppMessageValues.put("EndDateTime", endDateTime);
                inAppMessageValues.put("LastUpdatedTime", lastUpdatedTime);
                // Each fresh row starts with no unavailable-day marker, so the 48-hour skip in the
                // lookup never applies to a newly inserted campaign.
                inAppMessageValues.put("UnavailableDay", "");
                inAppMessageValues.put("UnavailableTime", 0);
                // CONFLICT_REPLACE replaces a row that collides on a unique key instead of
                // failing. An insert failure is only logged and the loop goes on to the triggers.
                long newRowId = db.insertWithOnConflict("InAppMessage", null, inAppMessageValues, SQLiteDatabase.CONFLICT_REPLACE);
                if (newRowId == -1) {
                    AbxLog.d("Insert to InAppMessageTable fail", true);
                } else {
                    AbxLog.d("Insert Success, newRowId in InAppMessageTable : " + newRowId, true);
                }
                for (int j = 0; j < triggers.length(); j++) {
                    JSONObject triggersObject = triggers.getJSONObject(j);
                    String evt = triggersObject.getString("evt");
                    // Removes the prefix so EventName holds the bare event name that lookups pass
                    // in, e.g. "custom:purchase" is stored as "purchase". String.replace removes
                    // every occurrence of the prefix text, not only the leading one.
                    if (evt.startsWith("abx:")) {
                        evt = evt.replace("abx:", "");
                    } else if (evt.startsWith("custom:")) {
                        evt = evt.replace("custom:", "");
                    }
                    String triggersType = triggersObject.getString("type");
                    int triggersPriority = triggersObject.getInt("priority");
                    db = dbHelper.getWritableDatabase();
                    ContentValues triggersValues = new ContentValues();
                    triggersValues.put("CampaignId", campaignId);
                    triggersValues.put("Type", triggersType);
                    triggersValues.put("EventName", evt);
                    triggersValues.put("Priority", triggersPriority);
                    // Every trigger is stored with its type and priority. Lookups only consider
                    // rows whose type is 'inappevent' and rank campaigns by this priority.
                    long triggerRowId = db.insertWithOnConflict("Triggers", null, triggersValues, SQLiteDatabase.CONFLICT_REPLACE);
                    if (triggerRowId == -1) {
                        AbxLog.d("Insert to TriggersTable fail", true);
                    } else {
                        AbxLog.d("Insert Success, newRowId in TriggersTable : " + triggerRowId, true);
                    }
                }

                // available time per day; no entries means available at all times
                if (inAppMessageAvailableTime.length() == 0) {
                    insertAvailableTime(campaignId, "all", 0, 0);
                } else {
                    // Each entry in available_time lists several days sharing one start_min and
                    // end_min window, so one row is inserted for each day in the list. For
                    // example, days ["Mon","Tue"] with 540 and 1020 give two rows.
                    for (int j = 0; j < inAppMessageAvailableTime.length(); j++) {
                        JSONObject availableTimeObject = inAppMessageAvailableTime.getJSONObject(j);
                        JSONArray availableDays = availableTimeObject.getJSONArray("days");
                        for (int k = 0; k < availableDays.length(); k++) {
                            String day = availableDays.getString(k);
                            insertAvailableTime(campaignId, day, availableTimeObject.getInt("start_min"), availableTimeObject.getInt("end_min"));
                        }
                    }
                }

                // Counter rows are never cleared by a refresh. One is created with all zeros only
                // when the campaign has none, so earlier views keep counting against the caps.
                String isCurrentFrequencyExistQuery = "SELECT * FROM CurrentFrequency WHERE CampaignId = ?";
                AbxLog.d("isCurrentFrequencyExistQuery: " + isCurrentFrequencyExistQuery, true);
                Cursor cursorCurrentFrequency = db.rawQuery(isCurrentFrequencyExistQuery, new String[]{campaignId});
                boolean isCurrentFrequencyExist = cursorCurrentFrequency.moveToNext();
                cursorCurrentFrequency.close();
                if (!isCurrentFrequencyExist) {
                    insertCurrentFrequency(campaignId, 0, 0, 0, 0);
                }

                String url;
                // The portrait image is re-downloaded only when its URL differs from the stored
                // one. A missing row yields an empty string, so any non-empty URL counts as new.
                // An unchanged URL keeps the existing file and row untouched.
                if (portraitAvailable == 1 && inAppMessageContentObject.optJSONObject("image") != null) {
                    url = inAppMessageContentObject.getJSONObject("image").getJSONObject("url").getString("portrait");
                    if (!getImageUrl(inAppMessageObject.getString("campaign_id"), "portrait").equals(url)) {
                        // The old file is deleted before its row, since the row is what holds the
                        // file name.
                        deleteImageTableWithOrientation(inAppMessageObject.getString("campaign_id"), "portrait");
                        // The row gets the placeholder path "no_image" and IsFirstShow 0. The
                        // queued download replaces the placeholder with the saved file name.
                        insertImage(campaignId, "portrait", url, "no_image", inAppMessageContentObject.getJSONObject("image").optJSONObject("click_action") == null ? null : inAppMessageContentObject.getJSONObject("image").getJSONObject("click_action").toString());
                        // campaignId is assigned once per loop pass, so the lambda captures this
                        // campaign's id.
                        downloadQueue.add(() -> downloadPortraitImage(campaignId));
                    }
                }
                // Same flow as the portrait case, using the landscape URL; a campaign with both
                // orientations can queue two downloads.
                if (landscapeAvailable == 1 && inAppMessageContentObject.optJSONObject("image") != null) {
                    url = inAppMessageContentObject.getJSONObject("image").getJSONObject("url").getString("landscape");
                    if (!getImageUrl(inAppMessageObject.getString("campaign_id"), "landscape").equals(url)) {
                        deleteImageTableWithOrientation(inAppMessageObject.getString("campaign_id"), "landscape");
                        insertImage(campaignId, "landscape", url, "no_image", inAppMessageContentObject.getJSONObject("image").optJSONObject("click_action") == null ? null : inAppMessageContentObject.getJSONObject("image").getJSONObject("click_action").toString());
                        downloadQueue.add(() -> downloadLandscapeImage(campaignId));
                    }
                }
            }
            // Metadata is saved only after every campaign in the response has been inserted. An
            // early return on a date error skips this.
            storage.save(new EventMessage(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, getClass().getName(), true));

            // Purging runs before downloads are submitted, so no download is queued for a campaign
            // whose data is about to be removed.
            deleteNotValidCampaignId(downloadListCampaignId);
            // Draining the queue hands each download to the single-thread executor; the method
            // returns without waiting for any of them.
            while (!downloadQueue.isEmpty()) {
                Runnable runnable = downloadQueue.poll();
                executor.submit(runnable);
            }
        } else if ("unchanged".equals(status)) {
            // Nothing in the tables changes; only the checksum, expiry and response time are
            // refreshed.
            AbxLog.d("insertApiResponse2Table: inAppMessage Campaign unchanged", true);

            storage.save(new EventMessage(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, getClass().getName(), true));

        } else {
            // Reached when status is not "unchanged" and the checksum is the no-campaign marker.
            // Stored campaigns are not removed here.
            AbxLog.d("insertApiResponse2Table: No Active Campaign", true);
            storage.save(new EventMessage(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, checksum, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, minutesToExpiry, 5, getClass().getName(), true));
            storage.save(new EventMessage(StorageKeys.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, System.currentTimeMillis(), 5, getClass().getName(), true));
        }
    }

    /**
     * Runs on the executor. Passing false makes getAndSaveImageInfo set IsFirstShow to 1 after a
     * successful download, so the next getImageInfo reports the image as newly downloaded.
     */
    private void downloadPortraitImage(String campaignId) {
        getAndSaveImageInfo(campaignId, "portrait", false);
    }

    private void downloadLandscapeImage(String campaignId) {
        getAndSaveImageInfo(campaignId, "landscape", false);
    }

    /**
     * Tries the millisecond pattern first and then the seconds-only pattern, both read as UTC.
     * Returns epoch milliseconds, or 0 when neither pattern parses, which saveApiResponse rejects.
     */
    private static long getStartDateTimeLong(String date) {
        SimpleDateFormat simpleDateFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        simpleDateFormatMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormatSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        simpleDateFormatSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date endTime = null;
        try {
            endTime = simpleDateFormatMillis.parse(date);
        } catch (ParseException e) {
            try {
                endTime = simpleDateFormatSeconds.parse(date);
            } catch (ParseException ex) {
                AbxLog.w("getStartDateTimeLong: parse Error", true);
            }
        }
        if (endTime != null) {
            return endTime.getTime();
        }
        return 0;
    }

    /**
     * Null or the text "null" means no end and gives 0, which the lookup reads as open-ended. Text
     * that matches neither UTC pattern gives -1, which saveApiResponse rejects.
     */
    private static long getEndDateTimeLong(String date) {
        if (date == null || date.equals("null")) {
            return 0;
        }
        SimpleDateFormat simpleDateFormatMillis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        simpleDateFormatMillis.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormatSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        simpleDateFormatSeconds.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date endTime = null;
        try {
            endTime = simpleDateFormatMillis.parse(date);
        } catch (ParseException e) {
            try {
                endTime = simpleDateFormatSeconds.parse(date);
            } catch (ParseException ex) {
                AbxLog.w("getEndDateTimeLong: parse Error", true);
                return -1;
            }
        }

        // parse either returns a date or throws, so once both attempts are past this check is
        // always true.
        if (endTime != null) {
            return endTime.getTime();
        }
        return 0;
    }

    /**
     * The 'Z' in the pattern is matched as a literal and no zone is set, so the value is read in
     * the device's default time zone. Failure gives 0, which saveApiResponse rejects. The value
     * only breaks ties between campaigns of equal priority.
     */
    private static long getLastUpdatedDateTimeLong(String date) {
        SimpleDateFormat simpleDateFormatMicroSeconds = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'", Locale.US);
        Date endTime = null;
        try {
            endTime = simpleDateFormatMicroSeconds.parse(date);
        } catch (ParseException ex) {
            AbxLog.w("getLastUpdatedDateTimeLong: parse Error", true);
        }

        if (endTime != null) {
            return endTime.getTime();
        }
        return 0;
    }

    /**
     * Marks a campaign as closed for the given day starting at unavailableTime (epoch ms). The
     * lookup skips the campaign while the current day name equals dayOfWeek and less than 48 hours
     * have passed since that time. Passing "" and 0 clears the marker.
     */
    public final void updateUnavailable(String campaignId, String dayOfWeek, long unavailableTime) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("UnavailableDay", dayOfWeek);
        values.put("UnavailableTime", unavailableTime);
        String whereClause = "CampaignId= ? ";
        String[] whereArgs = new String[] {campaignId};
        db.update("InAppMessage", values, whereClause, whereArgs);
    }

    /**
     * Used only at the start of a rebuild; the refill happens immediately afterwards in the same
     * call.
     */
    private void deleteAllInAppMessagesTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete("InAppMessage", null, null);
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    private void deleteAllTriggersTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete("Triggers", null, null);
        AbxLog.d("deleteTriggersTable: Deleted row count = " + deletedRows, true);
    }

    private void deleteAllAvailableTimeTable() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int deletedRows = db.delete("AvailableTime", null, null);
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Day is either a day name from the response or "all". A row for "all" matches at any minute,
     * whatever its StartMin and EndMin hold.
     */
    private void insertAvailableTime(String campaignId, String day, int startMin, int endMin) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Day", day);
        values.put("StartMin", startMin);
        values.put("EndMin", endMin);

        long newRowId = db.insertWithOnConflict("AvailableTime", null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (newRowId == -1) {
            AbxLog.d("insert to AvailableTimeTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in AvailableTimeTable : " + newRowId, true);
        }
    }

    /**
     * Creates the counter row and also overwrites it after each counted view: with
     * CONFLICT_REPLACE a row that collides on a unique key is replaced rather than duplicated. The
     * lookup passes the incremented counts and the start time of the current period.
     */
    private void insertCurrentFrequency(String campaignId, int currentFrequencyCapPerSession, int currentFrequencyCapPerUser, long frequencyLastGroupStartTime, int frequencyLastGroupCount) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("CurrentFrequencyCapPerSession", currentFrequencyCapPerSession);
        values.put("CurrentFrequencyCapPerUser", currentFrequencyCapPerUser);
        values.put("FrequencyLastGroupStartTime", frequencyLastGroupStartTime);
        values.put("FrequencyLastGroupCount", frequencyLastGroupCount);
        long newRowId = db.insertWithOnConflict("CurrentFrequency", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            AbxLog.d("insert to CurrentFrequencyCapTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in CurrentFrequencyCapTable : " + newRowId, true);
        }
    }

    /**
     * Synchronized on this object, as are updateImage and getAndSaveImageInfo. An insert therefore
     * waits while a download on the executor holds the lock.
     */
    private synchronized void insertImage(String campaignId, String orientation, String url, String imagePathString, String clickAction) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", url);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", 0);
        long newRowId = db.insertWithOnConflict("Image", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId == -1) {
            AbxLog.d("insert to ImageTable fail", true);
        } else {
            AbxLog.d("Insert Success, newRowId in ImageTable : " + newRowId, true);
        }
    }

    /**
     * Rewrites all columns of the row matching both campaign id and orientation. IsFirstShow is
     * stored as 1 or 0, and a row count of zero is only logged.
     */
    private synchronized void updateImage(String campaignId, String orientation, String url, String imagePathString, String clickAction, boolean firstShow) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CampaignId", campaignId);
        values.put("Orientation", orientation);
        values.put("Url", url);
        values.put("ImagePathString", imagePathString);
        values.put("ClickAction", clickAction);
        values.put("IsFirstShow", firstShow ? 1:0);
        String whereClause = "CampaignId = ?" + " AND " + "Orientation = ?";
        String whereArgs[] = new String[]{campaignId, orientation};
        long count = db.update("Image", values, whereClause, whereArgs);
        if (count == 0) {
            AbxLog.d("updateImageTable Fail", true);
        }
    }

    /**
     * Removes one campaign's message row, so the lookup's date query finds nothing for it and
     * skips it.
     */
    private void deleteInAppMessagesTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "CampaignId= ?";
        int deletedRows = db.delete("InAppMessage", whereClause, new String[]{campaignId});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    private void deleteAvailableTimeTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "CampaignId= ?";
        int deletedRows = db.delete("AvailableTime", whereClause, new String[]{campaignId});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    private void deleteTriggersTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "CampaignId= ?";
        int deletedRows = db.delete("Triggers", whereClause, new String[]{campaignId});
        AbxLog.d("deleteTriggersTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Reads both orientations' stored file names before deleting rows, because the rows are the
     * only record of those names. A missing row gives a null name, which deleteBitmapFromStorage
     * turns into false. A "no_image" placeholder names no real file, so its delete also fails
     * harmlessly.
     */
    private void deleteImageTable(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String portraitUrl = getImagePath(campaignId, "portrait");
        String landscapeUrl = getImagePath(campaignId, "landscape");
        deleteBitmapFromStorage(context, portraitUrl);
        deleteBitmapFromStorage(context, landscapeUrl);
        String whereClause = "CampaignId= ?";
        int deletedRows = db.delete("Image", whereClause, new String[]{campaignId});
        AbxLog.d("deleteImageTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Returns the stored URL for one campaign and orientation, or an empty string when there is no
     * row or the URL is null. The caller compares the result with the response URL to decide
     * whether to download again.
     */
    private String getImageUrl(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                "Url"
        };

        // Filter results by campaign id and orientation
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = {campaignId, orientation};

        Cursor cursor = db.query(
                "Image",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );

        if (cursor.moveToNext()) {
            String imageUrl = cursor.getString(cursor.getColumnIndex("Url"));
            if (imageUrl != null) {
                cursor.close();
                return imageUrl;
            }
        }

        cursor.close();
        return "";
    }

    /**
     * Returns the stored file name, which may be the "no_image" placeholder, or null when no row
     * exists.
     */
    private String getImagePath(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        String[] projection = {
                "ImagePathString"
        };

        // Filter results by campaign id and orientation
        String selection = "CampaignId = ? AND Orientation = ? ";
        String[] selectionArgs = {campaignId, orientation};

        Cursor cursor = db.query(
                "Image",   // The table to query
                projection,             // The array of columns to return (pass null to get all)
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,           // don't group the rows
                null,            // don't filter by row groups
                null               // The sort order
        );

        if (cursor.moveToNext()) {
            String imageUrl = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            cursor.close();
            return imageUrl;
        }

        cursor.close();
        return null;
    }

    /**
     * Deletes the stored file first and then the row, for one orientation only. A "no_image"
     * placeholder names no real file, so that delete just returns false and is logged.
     */
    private void deleteImageTableWithOrientation(String campaignId, String orientation) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String imagePath = getImagePath(campaignId, orientation);
        if (imagePath != null) {
            boolean isInternalStorageDeleted = deleteBitmapFromStorage(context, imagePath);
            AbxLog.d("deleteImageTableWithOrientation: isInternalStorageDeleted" + isInternalStorageDeleted, true);
        }
        String whereClause = "CampaignId= ?" + "  AND " + "Orientation= ? ";
        int deletedRows = db.delete("Image", whereClause, new String[]{campaignId, orientation});
        AbxLog.d("deleteImageTableWithOrientation: Deleted row count = " + deletedRows, true);
    }

    /**
     * Removes the counter row, so per-session and per-user counts for this campaign start over if
     * it comes back in a later response.
     */
    private void deleteNotActivatedCurrentFrequency(String campaignId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "CampaignId= ?";
        int deletedRows = db.delete("CurrentFrequency", whereClause, new String[]{campaignId});
        AbxLog.d("deleteAvailableTimeTable: Deleted row count = " + deletedRows, true);
    }

    /**
     * Removes everything stored for a campaign, including its counters and image files. Used when
     * the campaign drops out of a response or its end time has passed.
     */
    private void deleteCampaignIdData(String campaignId) {
        deleteInAppMessagesTable(campaignId);
        deleteAvailableTimeTable(campaignId);
        deleteTriggersTable(campaignId);
        deleteNotActivatedCurrentFrequency(campaignId);
        deleteImageTable(campaignId);
    }

    /**
     * Scans only the Image table, so only campaigns with at least one image row are checked
     * against the response. Each id not in validCampaigns is fully removed. A campaign with two
     * image rows is visited twice, and the second pass finds nothing left to delete.
     */
    private void deleteNotValidCampaignId(ArrayList<String> validCampaigns) {
        String query = "SELECT CampaignId FROM Image";
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor cursor = db.rawQuery(query, null);
        while(cursor.moveToNext()) {
            String campaignId = cursor.getString(cursor.getColumnIndex("CampaignId"));
            if (!validCampaigns.contains(campaignId)) {
                deleteCampaignIdData(campaignId);
            }
        }
        cursor.close();
    }

    /**
     * Collects the campaigns triggered by this event, sorts them, and returns the first one that
     * passes four checks in turn: date window and daily slot, orientation, session cap, then user
     * and period caps. Passing the caps writes incremented counters, so each non-null return is
     * already counted as one showing. Returns null when no campaign passes.
     */
    public final InAppMessage getInAppMessageByTriggerEvent(String triggerEvent, boolean orientationIsPortrait) {
        HashMap<String, Pair<Long, Long>> campaignIdPriorityLastUpdatedTimeMap = new HashMap<>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Only 'inappevent' trigger rows whose campaign still has a message row are returned. A
        // campaign with several matching triggers keeps the priority of the last row read, because
        // the map is keyed by campaign id.
        String campaignIdPriorityLastUpdatedTimeQuery = "SELECT Triggers.CampaignId, Triggers.Priority" +
                ", InAppMessage.LastUpdatedTime" +
                " FROM Triggers" +
                " JOIN InAppMessage" +
                " ON Triggers.CampaignId = InAppMessage.CampaignId" +
                " WHERE Triggers.EventName" +
                " = ?" + " AND Triggers.Type = " + "'inappevent'";

        AbxLog.d("getCampaignIdHashMapFromTriggerEvent query" + ":" + campaignIdPriorityLastUpdatedTimeQuery, true);
        Cursor campaignIdPriorityLastUpdatedTimeCursor = db.rawQuery(campaignIdPriorityLastUpdatedTimeQuery, new String[]{triggerEvent});
        while (campaignIdPriorityLastUpdatedTimeCursor.moveToNext()) {
            String campaignId = campaignIdPriorityLastUpdatedTimeCursor.getString(campaignIdPriorityLastUpdatedTimeCursor.getColumnIndex("CampaignId"));
            long priority = campaignIdPriorityLastUpdatedTimeCursor.getLong(campaignIdPriorityLastUpdatedTimeCursor.getColumnIndex("Priority"));
            long lastUpdatedTime = campaignIdPriorityLastUpdatedTimeCursor.getLong(campaignIdPriorityLastUpdatedTimeCursor.getColumnIndex("LastUpdatedTime"));
            campaignIdPriorityLastUpdatedTimeMap.put(campaignId, new Pair<>(priority, lastUpdatedTime));
        }
        campaignIdPriorityLastUpdatedTimeCursor.close();

        ArrayList<String> sortedCampaignIdArrayList = new ArrayList<>(campaignIdPriorityLastUpdatedTimeMap.keySet());
        // Sorts by descending priority, and by newer LastUpdatedTime when priorities are equal.
        // For example, A(priority 2, time 100), B(5, 50) and C(2, 200) sort as B, C, A.
        Collections.sort(sortedCampaignIdArrayList, (campaignId1, campaignId2) -> compareByPriority(campaignIdPriorityLastUpdatedTimeMap, campaignId1, campaignId2));

        // Campaigns are tried in ranked order and the loop returns on the first success, so
        // lower-ranked campaigns are neither checked nor counted.
        for (String campaignId : sortedCampaignIdArrayList) {
            InAppMessage inAppMessage = null;

            // IsCampaignIdTimeAvailable?
            boolean isCampaignIdDateTimeAvailable = false;
            boolean isCampaignIdFrequencyAvailable = false;
            String isCampaignIdDateTimeAvailableQuery = "SELECT " +
                    "TimezoneOffset, " +
                    "TimezoneType, " +
                    "StartDateTime, " +
                    "EndDateTime, " +
                    "UnavailableDay, " +
                    "UnavailableTime" +
                    " FROM InAppMessage" +
                    " WHERE CampaignId" +
                    " = ?";

            // No row means the message was removed, for instance by an earlier per-user cap; the
            // campaign is then skipped.
            Cursor cursorDateTime = db.rawQuery(isCampaignIdDateTimeAvailableQuery, new String[]{campaignId});
            if (cursorDateTime.moveToNext()) {
                long startDateTimeLong = cursorDateTime.getLong(cursorDateTime.getColumnIndex("StartDateTime"));
                long endDateTimeLong = cursorDateTime.getLong(cursorDateTime.getColumnIndex("EndDateTime"));
                String timezoneType = cursorDateTime.getString(cursorDateTime.getColumnIndex("TimezoneType"));
                int timezoneOffset = cursorDateTime.getInt(cursorDateTime.getColumnIndex("TimezoneOffset"));
                String unavailableDayString = cursorDateTime.getString(cursorDateTime.getColumnIndex("UnavailableDay"));
                long unavailableTime = cursorDateTime.getLong(cursorDateTime.getColumnIndex("UnavailableTime"));
                cursorDateTime.close();

                long currentTimeMillis;
                String currentDay;
                String currentMin;
                // For "Global", day and minute are taken in UTC shifted by timezoneOffset whole
                // hours. With offset 9 at 20:30 UTC the minute is (29*60+30) % 1440 = 330, i.e.
                // 05:30, and the day name from now+9h is already the next day. With offset -5 at
                // 02:10 UTC it is (-170 % 1440 + 1440) % 1440 = 1270, i.e. 21:10.
                if (timezoneType.equals("Global")) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    SimpleDateFormat sdfDay = new SimpleDateFormat("EE", Locale.ENGLISH);
                    sdfDay.setTimeZone(TimeZone.getTimeZone("UTC"));
                    currentTimeMillis = System.currentTimeMillis();
                    currentDay = sdfDay.format(System.currentTimeMillis() + 3600 * 1000 * timezoneOffset);
                    int currentHourOffset = timezoneOffset + calendar.get(Calendar.HOUR_OF_DAY);
                    int currentMinOffset = currentHourOffset * 60 + calendar.get(Calendar.MINUTE);
                    currentMin = Integer.toString((currentMinOffset % 1440 + 1440) % 1440); // 0 ~ 1440 (24 * 60)
                } else if (timezoneType.equals("Local")) {
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat sdfDay = new SimpleDateFormat("EE", Locale.ENGLISH);
                    currentTimeMillis = System.currentTimeMillis();
                    currentDay = sdfDay.format(System.currentTimeMillis());
                    int currentMinOffset = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
                    currentMin = Integer.toString(currentMinOffset);
                } else {
                    AbxLog.d("isCampaignIdTimeAvailable: invalid timezoneOffset: " + timezoneOffset, true);
                    // Any other timezone type skips the campaign; the date cursor was already
                    // closed above.
                    continue;
                }

                // The campaign is skipped while today's day name matches the stored unavailable
                // day and less than 48 hours (86400*2*1000 ms) have passed since UnavailableTime.
                // Otherwise the marker is cleared and the date checks run.
                if (!(currentDay.equals(unavailableDayString) && unavailableTime + (86400 * 2 * 1000) > currentTimeMillis)) {
                    updateUnavailable(campaignId, "", 0);
                    // Before the start the flag stays false and the campaign is skipped, but its
                    // data is kept.
                    if (currentTimeMillis < startDateTimeLong) {
                        AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis is earlier than startDateTime", true);
                    } else if (endDateTimeLong >= currentTimeMillis || endDateTimeLong == 0) {
                        // "EE" with Locale.ENGLISH gives three-letter day names. Thursday is
                        // changed to "Thur" so it matches the Day values stored from the response
                        // for that day.
                        if (currentDay.equals("Thu")) {
                            currentDay = "Thur";
                        }
                        AbxLog.d("currentDay: " + currentDay + ", currentMin: " + currentMin, true);
                        // AND binds tighter than OR, so a row matches when it is (today's day with
                        // StartMin <= minute <= EndMin) or when its day is 'all'. Both bounds are
                        // inclusive: a 540–1020 slot matches at minute 600 and at minute 1020.
                        String isCampaignIdTimeAvailableQuery = "SELECT * FROM AvailableTime WHERE AvailableTime.CampaignId = " +
                                "? " + " AND (" +
                                "AvailableTime.Day = "
                                + "?" +
                                " AND AvailableTime.StartMin <= " + currentMin +
                                " AND AvailableTime.EndMin >= " + currentMin + " OR " +
                                "AvailableTime.Day = 'all')";
                        Cursor cursor = db.rawQuery(isCampaignIdTimeAvailableQuery, new String[]{campaignId, currentDay});
                        isCampaignIdDateTimeAvailable = cursor.moveToNext();
                        cursor.close();
                    } else {
                        AbxLog.d("isCampaignIdTimeAvailable: currentTimeMillis over endDateTime", true);
                        // Past the end, all data for the campaign is removed, including its
                        // counters and image files. Later lookups for this event no longer see it.
                        deleteCampaignIdData(campaignId);
                    }
                } else {
                    AbxLog.d("isCampaignIdTimeAvailable: one day close ", true);
                }
            } else {
                cursorDateTime.close();
                AbxLog.d("isCampaignIdTimeAvailable: campaignId dateTime inAvailable", true);
            }

            if (isCampaignIdDateTimeAvailable) {
                String[] projection = {
                        "Type",
                        "Layout",
                        "BgStyleBgColor",
                        "BgStyleOverlayColor",
                        "ContentsText",
                        "ContentsButtons",
                        "DefaultCloseButtonColor",
                        "DefaultCloseButtonBgColor",
                        "StickyBannerOption"
                };
                // Filter results by campaign id and available orientation
                String orientationSelection = orientationIsPortrait ? " = ? AND " + "PortraitAvailable" + " = ? " : " = ? AND " + "LandscapeAvailable" + " = ? ";
                String selection = "CampaignId" + orientationSelection;
                // Requires the flag of the current orientation to be 1. A campaign built only for
                // the other orientation returns no row here and is skipped.
                String[] selectionArgs = {campaignId, Integer.toString(1)};
                Cursor cursor = db.query(
                        "InAppMessage",   // The table to query
                        projection,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        selectionArgs,          // The values for the WHERE clause
                        null,           // don't group the rows
                        null,            // don't filter by row groups
                        null               // The sort order
                );

                if (cursor.moveToNext()) {
                    HashMap<String, Object> portraitImageInfo = null;
                    HashMap<String, Object> landscapeImageInfo = null;

                    String portraitClickAction = null;
                    String landscapeClickAction = null;
                    String clickAction = null;

                    // Only the current orientation's image is loaded; the other stays null.
                    // getImageInfo returns null while the download is still a "no_image"
                    // placeholder, and the message is then built without an image. Reading the
                    // image also clears its IsFirstShow flag, even if the caps below then reject
                    // the campaign.
                    if (orientationIsPortrait) {
                        portraitImageInfo = getImageInfo(campaignId, "portrait");
                        portraitClickAction = (portraitImageInfo == null) ? null : (String) portraitImageInfo.get(InAppMessageFactory.MessageDataKey.CLICK_ACTION.dataKey);
                        clickAction = portraitClickAction;
                    } else {
                        landscapeImageInfo = getImageInfo(campaignId, "landscape");
                        landscapeClickAction = (landscapeImageInfo == null) ? null : (String) landscapeImageInfo.get(InAppMessageFactory.MessageDataKey.CLICK_ACTION.dataKey);
                        clickAction = landscapeClickAction;
                    }

                    inAppMessage = new InAppMessage(
                            campaignId,
                            cursor.getString(cursor.getColumnIndex("Type")),
                            cursor.getString(cursor.getColumnIndex("Layout")),
                            portraitImageInfo == null ? null : (Bitmap)portraitImageInfo.get(InAppMessageFactory.MessageDataKey.IMAGE_BITMAP.dataKey),
                            portraitImageInfo == null ? null : (String)portraitImageInfo.get(InAppMessageFactory.MessageDataKey.IMAGE_URL.dataKey),
                            portraitImageInfo == null ? null : (Boolean)portraitImageInfo.get(InAppMessageFactory.MessageDataKey.IS_DOWNLOADED.dataKey),
                            landscapeImageInfo == null ? null : (Bitmap)landscapeImageInfo.get(InAppMessageFactory.MessageDataKey.IMAGE_BITMAP.dataKey),
                            landscapeImageInfo == null ? null : (String)landscapeImageInfo.get(InAppMessageFactory.MessageDataKey.IMAGE_URL.dataKey),
                            landscapeImageInfo == null ? null : (Boolean)landscapeImageInfo.get(InAppMessageFactory.MessageDataKey.IS_DOWNLOADED.dataKey),
                            clickAction,
                            cursor.getString(cursor.getColumnIndex("BgStyleBgColor")),
                            cursor.getString(cursor.getColumnIndex("BgStyleOverlayColor")),
                            cursor.getString(cursor.getColumnIndex("ContentsText")),
                            cursor.getString(cursor.getColumnIndex("ContentsButtons")),
                            cursor.getString(cursor.getColumnIndex("DefaultCloseButtonColor")),
                            cursor.getString(cursor.getColumnIndex("DefaultCloseButtonBgColor")),
                            cursor.getString(cursor.getColumnIndex("StickyBannerOption"))
                    );
                }
                cursor.close();

                if (inAppMessage == null) {
                    AbxLog.d("getInAppMessageByCampaignId Fail, campaignId = " + campaignId, true);
                } else {
                    // Returns a row only while the session count is below FrequencyCapPerSession
                    // or that cap is 0 (unlimited). No row means the session cap is used up, and
                    // the campaign is skipped with its data kept.
                    String isCurrentFrequencyAvailableQuery = "SELECT " +
                            "FrequencyLastGroupCount, " +
                            "FrequencyLastGroupStartTime, " +
                            "CurrentFrequencyCapPerSession, " +
                            "CurrentFrequencyCapPerUser, " +
                            "FrequencyCapForPeriodInMinutes, " +
                            "FrequencyCapForPeriodPerPeriod, " +
                            "FrequencyCapPerUser, " +
                            "CurrentFrequencyCapPerUser" +
                            " FROM CurrentFrequency" +
                            " JOIN InAppMessage" +
                            " ON CurrentFrequency.CampaignId = InAppMessage.CampaignId" +
                            " WHERE CurrentFrequency.CampaignId = " + "? " + " AND " +
                            "(CurrentFrequency.CurrentFrequencyCapPerSession  < InAppMessage.FrequencyCapPerSession OR " +
                            "InAppMessage.FrequencyCapPerSession = 0 )";
                    AbxLog.d("isCampaignIdFrequencyAvailableQuery: " + isCurrentFrequencyAvailableQuery, true);


                    Cursor frequencyCursor = db.rawQuery(isCurrentFrequencyAvailableQuery, new String[]{campaignId});
                    if (frequencyCursor.moveToNext()) {
                        long frequencyLastGroupStartTime = frequencyCursor.getLong(frequencyCursor.getColumnIndex("FrequencyLastGroupStartTime"));
                        int frequencyLastGroupCount = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyLastGroupCount"));
                        int currentFrequencyCapPerSession = frequencyCursor.getInt(frequencyCursor.getColumnIndex("CurrentFrequencyCapPerSession"));
                        int currentFrequencyCapPerUser = frequencyCursor.getInt(frequencyCursor.getColumnIndex("CurrentFrequencyCapPerUser"));
                        int frequencyCapForPeriodInMinutes = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyCapForPeriodInMinutes"));
                        int frequencyCapForPeriodPerPeriod = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyCapForPeriodPerPeriod"));
                        int frequencyCapPerUser = frequencyCursor.getInt(frequencyCursor.getColumnIndex("FrequencyCapPerUser"));
                        long currentTimeMillis = System.currentTimeMillis();
                        frequencyCursor.close();
                        // 사용자 (현재 user 가 frequencyCapPerUser 까지 봤으면 여기서 끝냄) perUser 정책 구현
                        if (frequencyCapPerUser == 0 || currentFrequencyCapPerUser < frequencyCapPerUser) {
                            if (frequencyCapForPeriodPerPeriod == 0) {
                                // 기간별 정책 없음
                                currentFrequencyCapPerSession += 1;
                                currentFrequencyCapPerUser += 1;
                                // Even with no period cap, the time and group count are still
                                // written, so they are current if a later response adds a cap.
                                insertCurrentFrequency(campaignId, currentFrequencyCapPerSession, currentFrequencyCapPerUser, currentTimeMillis, frequencyLastGroupCount + 1);
                                isCampaignIdFrequencyAvailable = true;
                                AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                            } else if (frequencyLastGroupStartTime + (long) frequencyCapForPeriodInMinutes * 60 * 1000 < currentTimeMillis) {
                                // 마지막 기간이 지남(새로 카운트 시작)
                                currentFrequencyCapPerSession += 1;
                                currentFrequencyCapPerUser += 1;
                                insertCurrentFrequency(campaignId, currentFrequencyCapPerSession, currentFrequencyCapPerUser, currentTimeMillis, 1);
                                isCampaignIdFrequencyAvailable = true;
                                AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                            } else if (frequencyLastGroupCount >= frequencyCapForPeriodPerPeriod) {
                                // 기간 내 카운트가 만족됨
                                AbxLog.d("isCampaignIdFrequencyAvailable: frequency period is invalid", true);
                            } else {
                                // 생성된 기간, 기간 내 카운트 만족 x
                                currentFrequencyCapPerSession += 1;
                                currentFrequencyCapPerUser += 1;
                                insertCurrentFrequency(campaignId, currentFrequencyCapPerSession, currentFrequencyCapPerUser, frequencyLastGroupStartTime, frequencyLastGroupCount + 1);
                                isCampaignIdFrequencyAvailable = true;
                                AbxLog.d("isCampaignIdFrequencyAvailable: frequency is valid", true);
                            }
                        } else {
                            AbxLog.d("isCampaignIdFrequencyAvailable: frequency perUser is invalid", true);
                            // Removes the message, time, trigger and image data but keeps the
                            // counter row, so the recorded per-user count remains.
                            deleteInAppMessagesTable(campaignId);
                            deleteAvailableTimeTable(campaignId);
                            deleteTriggersTable(campaignId);
                            deleteImageTable(campaignId);
                        }
                    } else {
                        frequencyCursor.close();
                        AbxLog.d("isCampaignIdFrequencyAvailable: frequency perSession is invalid", true);
                    }

                    // The message object already exists, but it is returned only after a counter
                    // update has succeeded. A blocked period falls through to the next ranked
                    // campaign.
                    if (isCampaignIdFrequencyAvailable) {
                        AbxLog.d("getInAppMessageByCampaignId Success, campaignId = " + campaignId, true);
                        return inAppMessage;
                    }
                }
            }
        }
        AbxLog.d("getInAppMessageByCampaignId Fail, No Valid InAppMessage", true);
        // No available InAppMessage or no valid priority InAppMessage
        return null;
    }

    /**
     * Synchronized, so it never runs at the same time as insertImage or updateImage. With the
     * placeholder path it downloads the image on the calling thread, saves it as a PNG, and stores
     * the file name with IsFirstShow set to !loadImageUrl. Otherwise it loads the stored file,
     * reports IS_DOWNLOADED from the old IsFirstShow, and clears that flag when loadImageUrl is
     * true. It returns null when there is no row, or when the download, decode, save or file read
     * fails.
     */
    public final synchronized HashMap<String, Object> getAndSaveImageInfo(String campaignId, String orientation, boolean loadImageUrl) {
        HashMap<String, Object> resultHashMap = new HashMap<>();
        Bitmap bitmapImage = null;
        String imageLocalPath;
        String clickAction;
        String imageUrl;
        boolean isFirstShow;
        boolean isDownloaded = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();


        String query = "SELECT " +
                "ImagePathString, " +
                "ClickAction, " +
                "Url, " +
                "IsFirstShow" +
                " FROM Image" +
                " WHERE CampaignId = " +
                "? " +
                "AND Orientation" +
                " = " + "?";

        Cursor cursor = db.rawQuery(
                query,
                new String[]{campaignId, orientation}
        );

        if (cursor.moveToNext()) {
            imageLocalPath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            imageUrl = cursor.getString(cursor.getColumnIndex("Url"));
            isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();

            // The "no_image" placeholder written by saveApiResponse is what triggers a network
            // fetch; any other value is taken as a stored file name.
            if (imageLocalPath.equals("no_image")) {
                HttpURLConnection connection = null;
                try {
                    URL url = new URL(imageUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    InputStream input = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode, in which case nothing
                    // is saved and the null check below ends the call.
                    bitmapImage = BitmapFactory.decodeStream(input);

                    if (bitmapImage != null) {
                        imageLocalPath = saveBitmapToStorage(bitmapImage, context);
                    }
                } catch (IOException e) {
                    if (connection != null) {
                        try {
                            // getResponseCode can itself throw IOException, so the nested catch
                            // logs only the original error message.
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo: httpconnection error, responsecode: " + connection.getResponseCode() + ", responseMessage: " + connection.getResponseMessage() + ", errorMessage: " + e.toString(), true);
                        } catch (IOException ex) {
                            AbxLog.d("InAppMessageDAO getAndSaveImageInfo IOException: " + e.getMessage(), true);
                        }
                    } else {
                        AbxLog.d("InAppMessageDAO getAndSaveImageInfo: url.openConnection error", true);
                    }
                    return null;
                }

                if (bitmapImage == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }
                if (imageLocalPath == null) {
                    AbxLog.d("InAppMessageDAO getAndSaveImageInfo: bitmapImage is null", true);
                    return null;
                }

                // The row keeps its URL and click action; only the path and the first-show flag
                // change. Downloads queued by saveApiResponse pass false, which stores IsFirstShow
                // 1.
                updateImage(campaignId, orientation, imageUrl, imageLocalPath, clickAction, !loadImageUrl);
            } else {
                if (isFirstShow && loadImageUrl) {
                    updateImage(campaignId, orientation, imageUrl, imageLocalPath, clickAction, false);
                }
                bitmapImage = loadBitmapFromStorage(context, imageLocalPath);
                // For an image saved by the background download, IsFirstShow is 1 here, so the
                // first later read reports it as downloaded and further reads do not.
                isDownloaded = isFirstShow;
            }

            // Covers a stored file that cannot be read or decoded; the map is only returned when a
            // bitmap is present.
            if (bitmapImage == null) return null;
            resultHashMap.put(InAppMessageFactory.MessageDataKey.IMAGE_BITMAP.dataKey, bitmapImage);
            resultHashMap.put(InAppMessageFactory.MessageDataKey.IMAGE_URL.dataKey, imageUrl);
            resultHashMap.put(InAppMessageFactory.MessageDataKey.IS_DOWNLOADED.dataKey, isDownloaded);
            resultHashMap.put(InAppMessageFactory.MessageDataKey.CLICK_ACTION.dataKey, clickAction);
        } else {
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            cursor.close();
            return null;
        }

        return resultHashMap;
    }

    /**
     * Read-only counterpart of getAndSaveImageInfo: it never touches the network and returns null
     * while the row still holds the placeholder. It opens a writable handle because it clears
     * IsFirstShow on the first read after a download, and it returns the previous value as
     * IS_DOWNLOADED.
     */
    private HashMap<String, Object> getImageInfo(String campaignId, String orientation) {
        HashMap<String, Object> resultHashMap = new HashMap<>();
        Bitmap bitmapImage = null;
        String imageLocalPath;
        String clickAction;
        String imageUrl;
        boolean isFirstShow;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        String query = "SELECT " +
                "ImagePathString, " +
                "ClickAction, " +
                "Url, " +
                "IsFirstShow" +
                " FROM Image" +
                " WHERE CampaignId = " +
                "? " +
                "AND Orientation" +
                " = " + "?";

        Cursor cursor = db.rawQuery(
                query,
                new String[]{campaignId, orientation}
        );

        if (cursor.moveToNext()) {
            imageLocalPath = cursor.getString(cursor.getColumnIndex("ImagePathString"));
            clickAction = cursor.getString(cursor.getColumnIndex("ClickAction"));
            imageUrl = cursor.getString(cursor.getColumnIndex("Url"));
            isFirstShow = cursor.getInt(cursor.getColumnIndex("IsFirstShow")) == 1;
            cursor.close();

            // The literal is compared first, so a null path in the row reaches the file load
            // instead of throwing here.
            if ("no_image".equals(imageLocalPath)) {
                return null;
            } else {
                if (isFirstShow) {
                    updateImage(campaignId, orientation, imageUrl, imageLocalPath, clickAction, false);
                }

                bitmapImage = loadBitmapFromStorage(context, imageLocalPath);
                if (bitmapImage == null) {
                    AbxLog.d("InAppMessage getImageInfo : can not get image from internal storage", true);
                    return null;
                }

                resultHashMap.put(InAppMessageFactory.MessageDataKey.IMAGE_BITMAP.dataKey, bitmapImage);
                resultHashMap.put(InAppMessageFactory.MessageDataKey.IMAGE_URL.dataKey, imageUrl);
                // Carries the flag value read before the update above, so only the first read
                // after a download sees true.
                resultHashMap.put(InAppMessageFactory.MessageDataKey.IS_DOWNLOADED.dataKey, isFirstShow);
                resultHashMap.put(InAppMessageFactory.MessageDataKey.CLICK_ACTION.dataKey, clickAction);
            }
        } else {
            AbxLog.d("InAppMessage No image with campaignId = " + campaignId + ", orientation = " + orientation, true);
            cursor.close();
            return null;
        }

        return resultHashMap;
    }

    /**
     * Comparator for the sort above. Keys come from the map's own key set and every value is a
     * Pair, so the null branch does not fire in that use. Arguments are swapped in Long.compare to
     * sort in descending order, by priority first and then by last-updated time.
     */
    private static int compareByPriority(HashMap<String, Pair<Long, Long>> map, String firstKey, String secondKey) {
        Pair<Long, Long> pair1 = map.get(firstKey);
        Pair<Long, Long> pair2 = map.get(secondKey);

        if (pair1 == null || pair2 == null) {
            AbxLog.e("sorMapByValue null value error", true);
            return 1;
        }

        // Priorities are boxed Longs, so equals compares their values; using == would compare
        // object identity instead.
        return pair1.first.equals(pair2.first) ?
                Long.compare(pair2.second, pair1.second) :
                Long.compare(pair2.first, pair1.first);
    }


    /**
     * Writes the bitmap under a random UUID file name in the private "imageDir" directory, which
     * getDir creates if needed. It returns only the file name, and the load and delete methods
     * resolve that name against the same directory. PNG is lossless, so the quality argument has
     * no effect. Any exception gives null, which getAndSaveImageInfo treats as a failure.
     */
    private static String saveBitmapToStorage(Bitmap bitmap, Context context) {
        String imagePath = UUID.randomUUID() + ".png";
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File file = new File(directory, imagePath);

        try {
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        } catch (Exception e) {
            AbxLog.d("saveToInternalStorage error : " + e.toString(), true);
            return null;
        }
        return imagePath;
    }

    /**
     * Resolves the stored name inside "imageDir" and decodes it. A missing file throws
     * FileNotFoundException, which is caught and gives null, and undecodable data gives null from
     * decodeStream. Callers treat both as "no image".
     */
    private static Bitmap loadBitmapFromStorage(Context context, String pathString) {
        ContextWrapper cw = new ContextWrapper(context);
        FileInputStream fis = null;
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File file = new File(directory, pathString);
            fis = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
            return bitmap;
        } catch (Exception e) {
            AbxLog.d("getImageBitmapFromInternalStorage exception: " + e.toString(), true);
        }
        return null;
    }

    /**
     * Returns true only when the file existed and was removed. A name with no file, such as the
     * "no_image" placeholder, gives false.
     */
    public static boolean deleteBitmapFromStorage(Context context, String pathString) {
        ContextWrapper cw = new ContextWrapper(context);
        boolean deleted = false;
        try {
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            // The File constructor throws NullPointerException for a null child name, which the
            // catch below turns into a false result.
            File file = new File(directory, pathString);
            deleted = file.delete();
        } catch (NullPointerException npe) {
            // a null path means there is no stored image to delete
        }
        return deleted;
    }
}
