/*
 * Serializes a user-property snapshot as its id under "user_snapshot_id" and its property map,
 * converted to a fresh JSONObject on each call, under "properties".
 */
package io.selvedex.sdk.domain.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the user properties and its id.
 */
public final class EventProperties implements JsonModel {
    public final String id;
    public final Map<String, Object> properties;

    public EventProperties(String id, Map<String, Object> properties) {
        this.id = id;
        this.properties = properties;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        return new JSONObject().put("user_snapshot_id", id).put("properties", new JSONObject(properties));
    }
}
