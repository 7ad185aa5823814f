/*
 * Combines a common JSON model and a list of events into one EventBatch. Events keep their list
 * order. Null entries and events whose toJson throws are skipped with the error logged, and a
 * common block that fails to serialize is passed on as null.
 */
package io.selvedex.sdk.request;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventBatch;
import io.selvedex.sdk.domain.model.EventList;
import io.selvedex.sdk.domain.model.JsonModel;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EventBatchBuilder {
    private JsonModel common;
    private EventList events;

    public EventBatchBuilder(JsonModel common, EventList events) {
        this.common = common;
        this.events = events;
    }

    public final JsonModel buildBatch() {
        Iterator<Event> iterator = events.events.iterator();
        JSONArray jsonArray = new JSONArray();
        while (iterator.hasNext()) {

            Event event = iterator.next();
            // Skipping one event does not stop the loop, so the batch can be shorter than the
            // input list.
            if (event != null) {
                try {
                    jsonArray.put(event.toJson());
                } catch (JSONException e) {
                    AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                }
            }
        }

        JSONObject jsonCommon = null;
        try {
            jsonCommon = common.toJson();
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new EventBatch(jsonCommon, jsonArray);
    }
}
