package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Map;

/**
 * What an event to log is made of. Order numbers of 0 and a null datetime or prev id are filled in
 * when the event is built.
 */
public final class EventParams {
    /**
     * Public and mutable: fields may be filled in after construction.
     */
    public String eventId;
    public String prevId;
    public String group;
    public String eventName;
    public Map<String, Object> params;
    public long sessionOrderNo;
    public long eventOrderNo;
    public String eventDatetime;
    public String tag;
    public String creativeId;
    public String labels;
    /** Length of the session that an end_session event closes, in ms. */
    public long duration;

    /**
     * A new event with its own id; the order number is used for both counters.
     */
    public EventParams(String group, String eventName, Map<String, Object> params, long orderNo, long duration) {
        // A fresh random id with the current time; prevId and eventDatetime stay null. Example:
        // orderNo 7 sets sessionOrderNo and eventOrderNo both to 7.
        this(CommonUtils.randomUUIDWithCurrentTime(System.currentTimeMillis()), null, group, eventName, params,
                orderNo, orderNo, null);
        this.duration = duration;
    }

    public EventParams(String eventId, String prevId, String group, String eventName, Map<String, Object> params,
                       long sessionOrderNo, long eventOrderNo, String eventDatetime) {
        this.eventId = eventId;
        this.prevId = prevId;
        this.group = group;
        this.eventName = eventName;
        this.params = params;
        this.sessionOrderNo = sessionOrderNo;
        this.eventOrderNo = eventOrderNo;
        this.eventDatetime = eventDatetime;
    }

    /**
     * No params and no prev id; duration stays 0, as in the eight-argument constructor.
     */
    public EventParams(String eventId, String group, String eventName, long orderNo, String eventDatetime) {
        this(eventId, null, group, eventName, null, orderNo, orderNo, eventDatetime);
    }
}
