/*
 * A sender reports a batch's outcome through the callback, passing an EventList to onSuccess or
 * onFailure.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.EventList;

/**
 * Sends one batch of events.
 */
public interface IEventSender {
    void send(EventList eventList, Callback callback);

    interface Callback {
        void onSuccess(EventList eventList);

        void onFailure(EventList eventList);
    }
}
