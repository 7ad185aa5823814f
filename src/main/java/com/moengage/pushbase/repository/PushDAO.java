/*
 * Keeps all push data in one private SharedPreferences file. It holds a string set of campaign
 * ids, JSON-array strings for the event and inbox lists, four traffic-source strings and an int
 * notification counter. Lists are read whole, extended and written back. Synchronized methods on
 * the single instance serialise those read-modify-write steps within the process. Writes use
 * apply(), so they reach disk asynchronously, while later reads in the same process already see
 * them.
 */
package com.moengage.pushbase.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.moengage.core.internal.analytics.TrafficSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * The push module's local store: campaigns whose impression is logged, the logged push events,
 * the inbox, the traffic source of the last click and the last notification id.
 */
public class PushDAO {
    private static final PushDAO INSTANCE = new PushDAO();
    private static final String CAMPAIGN_IDS = "campaign_ids";
    /**
     * Public so callers can name this list when they call getEntries.
     */
    public static final String EVENTS = "events";
    public static final String INBOX = "inbox";

    public static PushDAO getInstance() {
        return INSTANCE;
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("moe_push", Context.MODE_PRIVATE);
    }

    public synchronized boolean doesCampaignExists(Context context, String campaignId) {
        return preferences(context).getStringSet(CAMPAIGN_IDS, new HashSet<>()).contains(campaignId);
    }

    public synchronized void saveCampaignId(Context context, String campaignId) {
        // The set returned by getStringSet must not be modified, so it is copied before the add.
        // Adding an id that is already present leaves the stored set as it was.
        Set<String> ids = new HashSet<>(preferences(context).getStringSet(CAMPAIGN_IDS, new HashSet<>()));
        ids.add(campaignId);
        preferences(context).edit().putStringSet(CAMPAIGN_IDS, ids).apply();
    }

    /**
     * Appends a push event, the payload's string values as its attributes.
     */
    public void addEvent(Context context, String eventName, Bundle payload) {
        // Every Bundle value becomes a string attribute. "event" is set afterwards, so it
        // overwrites any payload key of that name.
        JSONObject event = toJson(payload);
        try {
            event.put("event", eventName);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        append(context, EVENTS, event);
    }

    public void addToInbox(Context context, Bundle payload) {
        append(context, INBOX, toJson(payload));
    }

    /**
     * The entries of {@link #EVENTS} or {@link #INBOX}, oldest first.
     */
    public synchronized JSONArray getEntries(Context context, String list) {
        try {
            // A stored value that is not a JSON array reads as an empty list. The next append then
            // replaces the unreadable value.
            return new JSONArray(preferences(context).getString(list, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public void saveTrafficSource(Context context, TrafficSource source) {
        // All four keys are written every time. A null field removes its key, and getTrafficSource
        // then reads that key back as null.
        preferences(context).edit()
                .putString("source", source.source)
                .putString("medium", source.medium)
                .putString("campaign_name", source.campaignName)
                .putString("campaign_id", source.campaignId)
                .apply();
    }

    public TrafficSource getTrafficSource(Context context) {
        SharedPreferences preferences = preferences(context);
        return new TrafficSource(preferences.getString("source", null),
                preferences.getString("medium", null), preferences.getString("campaign_name", null),
                preferences.getString("campaign_id", null));
    }

    /**
     * A new notification id for each notification posted.
     */
    public synchronized int getNextNotificationId(Context context) {
        // The counter is 0 when absent, so the first id is 1, then 2 and 3. Because the method is
        // synchronized, two calls never read the same previous value.
        int id = preferences(context).getInt("notification_id", 0) + 1;
        preferences(context).edit().putInt("notification_id", id).apply();
        return id;
    }

    private synchronized void append(Context context, String list, JSONObject entry) {
        // New entries go at the end, so the list stays oldest first. The whole list is rewritten
        // as one string on each call and is never trimmed here.
        JSONArray entries = getEntries(context, list).put(entry);
        preferences(context).edit().putString(list, entries.toString()).apply();
    }

    private static JSONObject toJson(Bundle payload) {
        JSONObject json = new JSONObject();
        try {
            for (String key : payload.keySet()) {
                // String.valueOf turns a null value into the text "null", so every attribute is a
                // non-null string.
                json.put(key, String.valueOf(payload.get(key)));
            }
        } catch (JSONException e) {
            // Rethrown unchecked, so addEvent and addToInbox declare no checked exception.
            throw new IllegalStateException(e);
        }
        return json;
    }
}
