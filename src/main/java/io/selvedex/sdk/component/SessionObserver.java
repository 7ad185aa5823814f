package io.selvedex.sdk.component;

import io.selvedex.sdk.domain.model.Event;

/**
 * Takes each built event and the session's start, pause and stop.
 */
public interface SessionObserver {
    /**
     * InfoProvider holds each event until the next start, pause or stop.
     */
    void onEvent(Event event);

    void onStart();

    void onPause();

    void onStop();
}
