package io.selvedex.sdk.core;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide UI state.
 */
public final class AppStateManager {

    private AppStateManager() {
    }

    public static final class InAppMessageState {
        /**
         * Created when the class loads, so every caller shares one instance without locking.
         */
        private static final InAppMessageState instance = new InAppMessageState();

        /** An in-app message is on screen. */
        public final AtomicBoolean inAppMessageShown = new AtomicBoolean(false);
        /** The session is paused: an end_session then does not stop it. */
        public final AtomicBoolean sessionPaused = new AtomicBoolean(false);

        private InAppMessageState() {
        }

        public static InAppMessageState getInstance() {
            return instance;
        }
    }
}
