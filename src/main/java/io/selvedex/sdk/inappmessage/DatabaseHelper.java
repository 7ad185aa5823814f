/*
 * Opens the SQLite database that holds in-app campaigns and defines its five tables. InAppMessage
 * has one row per campaign with its display and frequency-cap settings. Triggers, AvailableTime,
 * CurrentFrequency and Image hold per-campaign rows, all keyed by CampaignId. A change of schema
 * version drops every table and creates them again, so stored campaigns are lost.
 */
package io.selvedex.sdk.inappmessage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The in-app campaign database. Its tables are the ones RepositoryImpl.onRestartResult creates
 * again after a delete, and both must list the same tables and columns.
 */
public final class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * This must name every table that onCreate makes, or onUpgrade leaves an old table in place.
     */
    private static final String[] TABLES = {"InAppMessage", "Triggers", "AvailableTime", "CurrentFrequency", "Image"};

    public DatabaseHelper(Context context) {
        // The schema version is 1. Raising it makes SQLiteOpenHelper call onUpgrade on the next
        // open.
        super(context, "selvedex_inappmessage.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // CampaignId is UNIQUE here and in CurrentFrequency, so SQLite rejects a plain second
        // insert for the same campaign. The other tables allow several rows per campaign.
        db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)");
    }

    /**
     * A new schema starts empty: campaigns are fetched again.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
