package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventList;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues events until they are sent; a batch that fails to send is queued again, ahead of newer
 * events.
 */
public final class EventPipeline {
    private final IEventSender sender;
    private final EventDispatcher storage;
    /**
     * Replaced, not cleared, by flush and requeue. It is touched only under the instance lock.
     */
    private Queue<Event> queue = new ConcurrentLinkedQueue<>();

    public EventPipeline(IEventSender sender, EventDispatcher storage) {
        this.sender = sender;
        this.storage = storage;
    }

    public final synchronized void add(EventList events) {
        queue.addAll(events.events);
    }

    /**
     * Sends every queued event as one batch, and commits the storage the events were built from.
     */
    public final synchronized void flush() {
        // Commits even when nothing is queued.
        storage.commit();
        if (queue.isEmpty()) {
            return;
        }
        // The batch takes the current events and a fresh queue takes new ones, so events added
        // while sending wait for the next flush.
        EventList batch = new EventList(queue);
        queue = new ConcurrentLinkedQueue<>();
        sender.send(batch, new IEventSender.Callback() {
            @Override
            public void onSuccess(EventList eventList) {
                AbxLog.d("EventPipeline: sent " + eventList.events.size() + " events", true);
            }

            @Override
            public void onFailure(EventList eventList) {
                requeue(eventList);
            }
        });
    }

    private synchronized void requeue(EventList eventList) {
        // Failed events go ahead of newer ones. Example: batch [a, b] fails while [c] is queued,
        // so the queue becomes [a, b, c].
        Queue<Event> restored = new ConcurrentLinkedQueue<>(eventList.events);
        restored.addAll(queue);
        queue = restored;
    }
}
