/*
 * Parses a push Bundle into typed fields once, in the constructor: texts, sound, image and icon
 * URLs, the auto-dismiss time and a list of action buttons. Every field is final except channelId,
 * which stays open to change after parsing. Parse failures escape the constructor: a malformed
 * "gcm_actions" string throws JSONException, and a non-numeric "moe_auto_dismiss" throws
 * NumberFormatException.
 */
package com.moengage.pushbase.model;

import android.os.Bundle;

import com.moengage.pushbase.model.action.Action;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A push message parsed from its payload.
 */
public class NotificationPayload {
    public final Bundle payload;
    public String channelId;
    public final NotificationText text;
    /** A raw resource name. */
    public final String sound;
    public final String imageUrl;
    public final String largeIconUrl;
    public final List<ActionButton> actionButtonList;
    /** Epoch seconds; -1 means no auto dismiss. */
    public final long autoDismissTime;

    /**
     * Reads the payload's keys; "gcm_actions" holds a JSON array of buttons.
     */
    public NotificationPayload(Bundle payload) throws JSONException {
        this.payload = payload;
        channelId = payload.getString("moe_channel_id");
        // Title and message fall back to empty strings, but summary has no fallback and stays null
        // when its key is absent.
        text = new NotificationText(payload.getString("gcm_title", ""),
                payload.getString("gcm_alert", ""), payload.getString("gcm_subtext"));
        sound = payload.getString("gcm_tone");
        imageUrl = payload.getString("gcm_image_url");
        largeIconUrl = payload.getString("gcm_large_icon");
        // The value is read as a string and then parsed. A missing key gives "-1", a value such as
        // "120" gives 120, and "abc" throws NumberFormatException.
        autoDismissTime = Long.parseLong(payload.getString("moe_auto_dismiss", "-1"));
        actionButtonList = new ArrayList<>();
        // A missing key parses as an empty array, which gives no buttons. A string that is not a
        // JSON array, or an element that is not an object, throws JSONException.
        JSONArray actions = new JSONArray(payload.getString("gcm_actions", "[]"));
        for (int i = 0; i < actions.length(); i++) {
            JSONObject button = actions.getJSONObject(i);
            // A button without "action_type" gets a null Action. Buttons keep the order of the
            // array.
            String actionType = button.optString("action_type", null);
            actionButtonList.add(new ActionButton(button.optString("action_id", null),
                    button.optString("action_title", ""), button.optString("action_icon", null),
                    actionType == null ? null : new Action(actionType)));
        }
    }

    /**
     * The texts shown; title and message are never null.
     */
    public static class NotificationText {
        public final String title;
        public final String message;
        public final String summary;

        public NotificationText(String title, String message, String summary) {
            this.title = title;
            this.message = message;
            this.summary = summary;
        }
    }
}
