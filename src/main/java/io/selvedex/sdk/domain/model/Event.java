/*
 * Represents one tracked event and converts it both ways between fields and its JSON shape.
 * fromJson() reads the keys, toJson() writes the same keys back, and EventLocation handles the
 * nested location object. The constructor stores the map and JSON objects it is given without
 * copying them, so later changes by the caller show through.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tracked event as it is sent.
 */
public final class Event implements JsonModel {
    public final String eventId;
    public final String lastFirstOpenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    /**
     * Kept under the "param" key; when null, that key is absent.
     */
    public final Map<String, Object> params;
    public final String tag;
    public final String creativeId;
    public final String labels;
    /**
     * Read from and written to the "session_id" key.
     */
    public final String lastSessionId;
    public final EventLocation location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject testUserProperties;

    public Event(String eventId, String lastFirstOpenId, String lastDeeplinkId, String lastOpenId, String prevId,
                 String eventDatetime, String group, String eventName, Map<String, Object> params, String tag,
                 String creativeId, String labels, String lastSessionId, EventLocation location,
                 String userSnapshotId, JSONObject userProperties, JSONObject testUserProperties) {
        this.eventId = eventId;
        this.lastFirstOpenId = lastFirstOpenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.params = params;
        this.tag = tag;
        this.creativeId = creativeId;
        this.labels = labels;
        this.lastSessionId = lastSessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.testUserProperties = testUserProperties;
    }

    /**
     * Each optString(key, null) yields null for a missing key, so an absent field round-trips as
     * null rather than as an empty string.
     */
    public static Event fromJson(JSONObject json) throws JSONException {
        // A location object missing "lat" or "lng" yields 0.0 for that coordinate, so {"lwid":"a"}
        // becomes lwid "a" at 0.0, 0.0. toJson() then writes both coordinates, so the rebuilt JSON
        // gains "lat":0.0 and "lng":0.0.
        JSONObject location = json.optJSONObject("location");
        // The "param" object is turned into a map through CommonUtils.getMapFromJSONObject; a
        // missing object stays a null map.
        JSONObject params = json.optJSONObject("param");
        return new Event(json.optString("event_id", null),
                json.optString("last_firstopen_id", null),
                json.optString("last_deeplink_id", null),
                json.optString("last_open_id", null),
                json.optString("prev_id", null),
                json.optString("event_datetime", null),
                json.optString("group", null),
                json.optString("event_name", null),
                params == null ? null : CommonUtils.getMapFromJSONObject(params),
                json.optString("tag", null),
                json.optString("creative_id", null),
                json.optString("labels", null),
                json.optString("session_id", null),
                location == null ? null : new EventLocation(location.optString("lwid", null),
                        location.optDouble("lat", 0.0), location.optDouble("lng", 0.0)),
                json.optString("user_snapshot_id", null),
                json.optJSONObject("user_properties"),
                json.optJSONObject("test_user_properties"));
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Every null field, including a null params map or location, is left out, because
        // org.json's put removes a key given null; this matches how fromJson() treats missing
        // keys. new JSONObject(params) builds a fresh object from the map's entries on each call.
        return new JSONObject()
                .put("event_id", eventId)
                .put("last_firstopen_id", lastFirstOpenId)
                .put("last_deeplink_id", lastDeeplinkId)
                .put("last_open_id", lastOpenId)
                .put("prev_id", prevId)
                .put("event_datetime", eventDatetime)
                .put("group", group)
                .put("event_name", eventName)
                .put("param", params == null ? null : new JSONObject(params))
                .put("tag", tag)
                .put("creative_id", creativeId)
                .put("labels", labels)
                .put("session_id", lastSessionId)
                .put("location", location == null ? null : location.toJson())
                .put("user_snapshot_id", userSnapshotId)
                .put("user_properties", userProperties)
                .put("test_user_properties", testUserProperties);
    }

    /**
     * Nested location holding an lwid plus latitude and longitude as doubles.
     */
    public static final class EventLocation implements JsonModel {
        public final String lwid;
        public final double lat;
        public final double lng;

        public EventLocation(String lwid, double lat, double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        public final JSONObject toJson() throws JSONException {
            // org.json's put(String, double) rejects NaN and infinite values with a JSONException,
            // so a location built with either cannot be serialized.
            return new JSONObject().put("lwid", lwid).put("lat", lat).put("lng", lng);
        }
    }
}
