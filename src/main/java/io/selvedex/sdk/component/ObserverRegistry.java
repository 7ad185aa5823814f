/*
 * One shared list of Boolean observers, reached through Holder; callers work on the public list
 * directly.
 */
package io.selvedex.sdk.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of the observers told whether notifications are enabled.
 */
public final class ObserverRegistry {

    public static final class Holder {
        private static final ObserverRegistry instance = new ObserverRegistry();

        public static ObserverRegistry getInstance() {
            return instance;
        }
    }

    /**
     * Copy-on-write, so iteration sees a snapshot while other threads add observers.
     */
    public final List<IObserver<Boolean>> observers = new CopyOnWriteArrayList<>();

    private ObserverRegistry() {
    }
}
