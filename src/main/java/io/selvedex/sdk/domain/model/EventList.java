package io.selvedex.sdk.domain.model;

import java.util.Queue;

/**
 * Events queued to be sent together.
 */
public final class EventList {
    public final Queue<Event> events;

    /**
     * The queue is kept as given, not copied.
     */
    public EventList(Queue<Event> events) {
        this.events = events;
    }
}
