/*
 * Holds no fields of its own. clear() resets shared flags held by AppStateManager's in-app state
 * and by the PushCache holder.
 */
package io.selvedex.sdk.component;

import io.selvedex.sdk.core.AppStateManager;

/**
 * The process-wide state that components share: the in-app and push flags.
 */
public final class ComponentState {

    public static final class SingletonHolder {
        private static final ComponentState instance = new ComponentState();

        public static ComponentState getInstance() {
            return instance;
        }
    }

    private ComponentState() {
    }

    /**
     * Marks no in-app message as shown and the session as not paused, resets the push-opened flag
     * and empties the cached push data.
     */
    public final void clear() {
        AppStateManager.InAppMessageState.getInstance().inAppMessageShown.set(false);
        AppStateManager.InAppMessageState.getInstance().sessionPaused.set(false);
        PushCache.PushHolder.getInstance().pushOpened.set(false);
        PushCache.PushHolder.getInstance().pushData.clear();
    }
}
