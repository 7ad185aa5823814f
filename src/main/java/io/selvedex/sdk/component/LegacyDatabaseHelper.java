/*
 * Gives read access to an older SQLite database file for the V1-to-V2 migration: key/value strings
 * from string_store, stored events from events with their JSON rewritten into the newer value
 * format, and a check for whether either table still exists. The database is opened once in the
 * constructor; when opening fails db stays null and each reader returns an empty list, null or
 * false instead of throwing. V1ToV2Migrator drops the tables itself through the package-visible db
 * field.
 */
package io.selvedex.sdk.component;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventList;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LegacyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Package-visible so V1ToV2Migrator can run DROP TABLE on it; null when opening failed.
     */
    SQLiteDatabase db;

    private LegacyDatabaseHelper(final Context context, final String dbName) {
        // Version 1 with empty onCreate and onUpgrade: the helper never creates or changes a
        // schema, so a file that did not exist opens as an empty database with neither table.
        super(context, dbName, null, 1);
        try {
            db = getReadableDatabase();
        } catch (Exception e) {
            db = null;
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
    }
    public static LegacyDatabaseHelper create(Context ctx) {
        return new LegacyDatabaseHelper(ctx, "abrix.v2.sql");
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * A no-op override, because the default SQLiteOpenHelper.onDowngrade throws, which would make
     * opening fail for a file stored with a higher version.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final String getString(String key) {
        return (String) this.queryValue("string_store", key);
    }

    /**
     * Rows are read in ascending id order, and a row with null or empty data is skipped.
     */
    public final EventList loadEvents() {
        Queue<Event> list = new ConcurrentLinkedQueue<>();
        if (db == null) return new EventList(list);
        try (Cursor c = queryTable(db, "events", new String[] {"id", "data"}, null, null, "id ASC")) {
            while (c.moveToNext()) {
                String data = c.getString(1);
                if (!CommonUtils.isNullOrEmpty(data)) {
                    JSONObject json = new JSONObject(data);
                    json = convertEventJson(json);
                    Event event = Event.fromJson(json);
                    list.offer(event);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);

        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", "events", e.getMessage()), true);
        }

        // An exception in the loop ends it early but keeps the events already offered, so a bad
        // row loses itself and every later row, not the earlier ones.
        return new EventList(list);
    }

    /**
     * Builds a new object instead of editing the input. Nested param, user_properties and location
     * objects are converted recursively, and a non-object value there becomes JSONObject.NULL;
     * abx:items elements are converted one by one; any other string value has its type suffix
     * turned into a prefix.
     */
    private JSONObject convertEventJson(JSONObject json) {
        JSONObject newJson = new JSONObject();
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    JSONObject value = json.optJSONObject(key);
                    if (value != null) {
                        value = convertEventJson(value);
                        newJson.put(key, value);
                    } else {
                        newJson.put(key, JSONObject.NULL);
                    }
                } else if (key.equals("abx:items")) {
                    // getJSONArray throws when abx:items is not an array; the catch below then
                    // returns only the keys converted so far.
                    JSONArray array = json.getJSONArray(key);
                    JSONArray newArray = new JSONArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.optJSONObject(i);
                        // Null and non-object items are left out, so the new array can be shorter
                        // than the source array.
                        if (obj != null) {
                            obj = convertEventJson(obj);
                            newArray.put(obj);
                        }
                    }
                    newJson.put(key, newArray);
                } else {
                    Object value = json.get(key);
                    if (value instanceof String) {
                        String newValue = (String) value;
                        // Strip the two-character type suffix ("_s", "_l", ...) when present
                        String temp = newValue.length() >= 2 ? newValue.substring(0, newValue.length()-2) : newValue;
                        // Example: "42_l" becomes "long:42" and "x_b" becomes "boolean:x"; "abc"
                        // or a one-character string matches no suffix and stays unchanged, though
                        // temp is still computed.
                        if(newValue.endsWith("_s"))
                            newValue = "string:" + temp;
                        else if(newValue.endsWith("_l"))
                            newValue = "long:" + temp;
                        else if(newValue.endsWith("_d"))
                            newValue = "double:" + temp;
                        else if(newValue.endsWith("_b"))
                            newValue = "boolean:" + temp;
                        value = newValue;
                    }
                    newJson.put(key, value);
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }
        return newJson;
    }

    /**
     * Returns the value column of the first row whose key matches, as a String, or null when db is
     * null, no row matches or the query fails.
     */
    private Object queryValue(String tableName, String key) {
        if (db == null) return null;
        Object ret = null;
        try (Cursor c = queryTable(db, tableName, new String[] {"key", "value"}, "key = ?", new String[] {key}, null)) {
            if (c.moveToFirst()) {
                ret = c.getString(1);
            }
        } catch (SQLiteException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", tableName, e.getMessage()), true);

        } catch (StackOverflowError e) {
            AbxLog.w(String.format("getValue from %s failed: %s", tableName, e.getMessage()), true);
        } catch (RuntimeException e) {
            AbxLog.w(String.format("getValue from %s failed: %s", tableName, e.getMessage()), true);
        }

        return ret;
    }

    private static Cursor queryTable(SQLiteDatabase database, String tableName, String[] columnNames, String selection, String[] selectionArgs, String orderBy) {
        return database.query(tableName, columnNames, selection, selectionArgs, null, null, orderBy, null);
    }

    /**
     * True when either legacy table is listed in sqlite_master, so a file holding only one of them
     * still counts as having legacy data.
     */
    public final boolean hasLegacyTables() {
        if (db == null) return false;
        try (Cursor string = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null)) {
            try(Cursor events = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null)) {
                if (string == null || events == null) return false;
                return string.getCount() > 0 || events.getCount() > 0;
            }
        }
    }
}
