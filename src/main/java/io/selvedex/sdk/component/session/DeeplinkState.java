/*
 * Holds the deeplink dispatcher, the shared duplicate filter and a listener list; logEvent passes
 * the given params to every registered listener in the order they were added.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SettingsStore;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reports deeplinks that arrive outside a session start; deeplink_open events go to the listeners
 * as EventParams.
 */
public final class DeeplinkState {
    public final EventDispatcher eventDispatcher;
    public final SettingsStore deeplinkFilter;
    /**
     * Copy-on-write, so listeners can be added while logEvent iterates; with no listeners the
     * event goes nowhere and is not kept.
     */
    public final List<IObserver<EventParams>> listeners = new CopyOnWriteArrayList<>();

    public DeeplinkState(EventDispatcher eventDispatcher, SettingsStore deeplinkFilter) {
        this.eventDispatcher = eventDispatcher;
        this.deeplinkFilter = deeplinkFilter;
    }

    public final void logEvent(EventParams eventParams) {
        for (IObserver<EventParams> listener : listeners) {
            listener.update(eventParams);
        }
    }
}
