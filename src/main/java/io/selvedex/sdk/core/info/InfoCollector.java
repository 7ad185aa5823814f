package io.selvedex.sdk.core.info;

import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventList;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Collects built events until they are handed on.
 */
public final class InfoCollector {
    /**
     * Concurrent, so collect() needs no lock.
     */
    private Queue<Event> events = new ConcurrentLinkedQueue<>();

    public final void collect(Event event) {
        events.offer(event);
    }

    /**
     * The events collected so far; the collector starts empty again.
     */
    public final synchronized EventList drain() {
        // Swapping the queue hands over every collected event without polling them one by one.
        Queue<Event> drained = events;
        events = new ConcurrentLinkedQueue<>();
        return new EventList(drained);
    }
}
