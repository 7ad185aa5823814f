/*
 * Turns EventParams into an Event JSON model, and the public event field must be set before
 * buildEvent is called. The builder reads location, last ids and session ids from storage and
 * takes properties from the PropertiesProvider. It writes session and event order numbers into the
 * event's params, advancing stored counters when the params give none. Properties are split into
 * two JSON objects by a key prefix, and each key gets an abx: or c: namespace.
 */
package io.selvedex.sdk.request;

import static io.selvedex.sdk.core.data.StorageKeys.*;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.PropertiesProvider;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.domain.ApiUrls;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.domain.model.EventProperties;
import io.selvedex.sdk.domain.model.JsonModel;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventBuilder {
    public EventParams event;
    PropertiesProvider provider;
    EventDispatcher storage;

    public EventBuilder(PropertiesProvider provider, EventDispatcher storage) {
        this.provider = provider;
        this.storage = storage;
    }

    /**
     * addOrderNumbers runs before the Event is built because it changes event.params, which is
     * then passed in. Calling buildEvent twice on the same params overwrites the order entries and
     * can advance the counters again.
     */
    public final JsonModel buildEvent() {

        String locationLwid = storage.getString(STRING_LOCATION_LWID, null);
        double lat = storage.getDouble(DOUBLE_LOCATION_LAT);
        double lng = storage.getDouble(DOUBLE_LOCATION_LNG);
        Event.EventLocation location = new Event.EventLocation(locationLwid, lat, lng);

        EventProperties properties = provider.getProperties();

        addOrderNumbers(event);

        return new Event(event.eventId,
                storage.getString(STRING_LAST_FIRSTOPEN_ID, null),
                storage.getString(STRING_LAST_DEEPLINK_ID, null),
                storage.getString(STRING_LAST_OPEN_ID, null),
                resolvePrevId(event),
                resolveDatetime(event),
                event.group,
                event.eventName,
                event.params,
                event.tag,
                event.creativeId,
                event.labels,
                resolveLastSessionId(event.eventName),
                location,
                properties.id,
                toParams(properties),
                toTestParams(properties)
        );
    }

    /**
     * A prev id in the params wins. Otherwise the stored PREV_ID is used, which callers set around
     * this call.
     */
    private String resolvePrevId(EventParams event) {
        String resolvedPrevID = null;

        if (event.prevId != null) {
            resolvedPrevID = event.prevId;
        } else {
            resolvedPrevID = storage.getString(STRING_PREV_ID, null);
        }

        return resolvedPrevID;
    }

    private static String resolveDatetime(EventParams event) {
        String resolvedDateTime = null;

        if (event.eventDatetime == null) {
            resolvedDateTime = CommonUtils.getCurrentUTCInDBFormat();
        } else {
            resolvedDateTime = event.eventDatetime;
        }

        return resolvedDateTime;
    }

    /**
     * end_session events take the stored last end session id. Every other event name, including
     * null, takes the last created session id.
     */
    private String resolveLastSessionId(String eventName) {
        String resultSessionId = null;
        if ("end_session".equals(eventName)) {
            resultSessionId = storage.getString(StorageKeys.STRING_LAST_END_SESSION_ID, null);
        } else {
            resultSessionId = storage.getString(StorageKeys.STRING_LAST_CREATED_SESSION_ID, null);
        }

        return resultSessionId;
    }

    // Regular properties
    private static JSONObject toParams(EventProperties properties) {
        String key;
        Object val;
        JSONObject param = new JSONObject();
        // The whole loop sits inside one try, so a JSONException from put stops the remaining
        // entries while those already added are kept.
        try {
            for (Map.Entry<String, Object> entry : properties.properties.entrySet()) {
                key = entry.getKey();
                val = entry.getValue();

                // Keys with the test prefix are left to toTestParams. Other keys in
                // ApiUrls.reservedKeys are namespaced abx: and the rest c:, so a non-reserved key
                // level becomes c:level.
                if (!key.startsWith("abxwalterci_")) {
                    if (ApiUrls.reservedKeys.contains(key)) {
                        param.put("abx:" + key, val);
                    } else {
                        param.put("c:" + key, val);
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return param;
    }

    // Properties whose keys carry the "abxwalterci_" prefix, which is stripped
    private static JSONObject toTestParams(EventProperties properties) {
        String originKey;
        String key;
        Object val;
        JSONObject param = new JSONObject();
        try {
            for (Map.Entry<String, Object> entry : properties.properties.entrySet()) {
                originKey = entry.getKey();
                val = entry.getValue();

                if (originKey.startsWith("abxwalterci_")) {
                    // The prefix is stripped before the lookup, and reservedTestKeys, not
                    // reservedKeys, decides the namespace. For example, a prefixed key score not
                    // in that set becomes c:score.
                    key = originKey.replace("abxwalterci_", "");
                    if (ApiUrls.reservedTestKeys.contains(key)) {
                        param.put("abx:" + key, val);
                    } else {
                        param.put("c:" + key, val);
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return param;
    }

    // An end_session event while the stored session order no. is still 0 gets session order no. 0
    private long resolveSessionOrderNo(EventParams event) {
        long sessionOrderNo;

        // A session order number given in the params is used as is and leaves the counter alone,
        // so 7 stays 7. A value of 0 means none was given, and the stored counter is advanced
        // through getNextLong.
        if (event.eventName.equals("end_session") && storage.getLong(StorageKeys.LONG_SESSION_ORDER_NO, 0l) == 0l) {
            sessionOrderNo = 0;
        } else {
            if (event.sessionOrderNo != 0) {    // if there is order no. in parameter
                sessionOrderNo = event.sessionOrderNo;
            } else {
                sessionOrderNo = storage.getNextLong(LONG_SESSION_ORDER_NO);
            }
        }

        return sessionOrderNo;
    }

    private long resolveEventOrderNo(EventParams event) {
        long eventOrderNo;
        // Same rule as the session number: a nonzero value in the params is kept, and 0 draws the
        // next value from LONG_EVENT_ORDER_NO.
        if (event.eventOrderNo != 0) {    // if there is order no. in parameter
            eventOrderNo = event.eventOrderNo;
        } else {
            eventOrderNo = storage.getNextLong(LONG_EVENT_ORDER_NO);
        }
        return eventOrderNo;
    }

    // Adds the session and event order numbers to the event's params
    private void addOrderNumbers(EventParams event) {
        // A null params map is replaced before the order entries are added. The map is the
        // EventParams field itself, so the caller sees the change.
        if (event.params == null) {
            event.params = new HashMap<>();
        }

        long sessionOrderNo = resolveSessionOrderNo(event);
        // A session order number of 0 is left out entirely, while the event order number is always
        // written. Both are written as strings such as long:7.
        if (sessionOrderNo > 0) {
            event.params.put("abx:session_order_no", "long:" + sessionOrderNo);
        }

        event.params.put("abx:event_order_no", "long:" + resolveEventOrderNo(event));
    }
}
