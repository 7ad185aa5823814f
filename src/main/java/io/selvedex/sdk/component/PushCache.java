package io.selvedex.sdk.component;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Whether the app was opened from a push, and the push's data; the next activity start reports
 * it once as push_open. The app sets both when a push opens it.
 */
public final class PushCache {

    public static final class PushHolder {
        private static final PushCache instance = new PushCache();

        public static PushCache getInstance() {
            return instance;
        }
    }

    /**
     * Atomic and concurrent because the app sets them and an activity start reads them.
     * ComponentState.clear resets both.
     */
    public final AtomicBoolean pushOpened = new AtomicBoolean(false);
    public final Map<String, Object> pushData = new ConcurrentHashMap<>();

    private PushCache() {
    }
}
