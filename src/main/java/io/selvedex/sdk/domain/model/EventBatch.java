/*
 * Pairs an already built common JSON object with a JSON array of events and posts them to the
 * events URL as {"common": ..., "evts": ...}.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.domain.ApiUrls;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A common block and the events sent with it.
 */
public final class EventBatch implements RequestModel {
    private final JSONObject common;
    private final JSONArray events;

    public EventBatch(JSONObject common, JSONArray events) {
        this.common = common;
        this.events = events;
    }

    @Override
    public final JSONObject toJson() throws JSONException {
        // Both are nested as the same instances; a null one drops its key.
        return new JSONObject().put("common", common).put("evts", events);
    }

    @Override
    public final String getUrl() {
        return ApiUrls.EVENTS_URL;
    }
}
