package io.selvedex.sdk.configuration;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.EventParams;

/**
 * Hands out the SDK's current state as the observer that records events. The components that
 * take it are built before the state, so it forwards to whatever state the start has handed in.
 */
public final class ConfigurationProvider {
    private static volatile SessionHandler state;
    /**
     * Reads the field once, so a concurrent setInstance cannot change it between the check and the
     * call. Events that come before setInstance are dropped.
     */
    private static final IObserver<EventParams> OBSERVER = eventParams -> {
        SessionHandler current = state;
        if (current != null) {
            current.update(eventParams);
        }
    };

    private ConfigurationProvider() {
    }

    public static void setInstance(SessionHandler handler) {
        state = handler;
    }

    public static IObserver<EventParams> getInstance() {
        return OBSERVER;
    }

    /**
     * The same observer as getInstance().
     */
    public static IObserver<EventParams> getEventObserver() {
        return OBSERVER;
    }
}
