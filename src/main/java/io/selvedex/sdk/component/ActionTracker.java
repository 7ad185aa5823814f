/*
 * A process-wide, append-only log of in-app message actions. track() writes a debug log line and
 * appends a TrackedAction to a copy-on-write list, which readers may iterate while others add.
 * Nothing here removes entries.
 */
package io.selvedex.sdk.component;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the actions taken on in-app messages, oldest first.
 */
public final class ActionTracker {

    /**
     * The instance is created by class initialisation the first time getInstance runs, which makes
     * its creation thread-safe.
     */
    public static final class ActionTrackerHolder {
        private static final ActionTracker instance = new ActionTracker();

        public static ActionTracker getInstance() {
            return instance;
        }
    }

    /** One action taken on a message. */
    public static final class TrackedAction {
        public final String actionId;
        public final String action;
        public final String url;
        public final boolean closesMessage;

        TrackedAction(String actionId, String action, String url, boolean closesMessage) {
            this.actionId = actionId;
            this.action = action;
            this.url = url;
            this.closesMessage = closesMessage;
        }
    }

    /**
     * Each add copies the list, so an iteration in progress sees a fixed snapshot. The list is
     * public, so callers can also change it directly.
     */
    public final List<TrackedAction> actions = new CopyOnWriteArrayList<>();

    private ActionTracker() {
    }

    public final void track(String actionId, String action, String url, boolean closesMessage) {
        AbxLog.d("InAppMessage action " + action + " (" + actionId + ")", true);
        actions.add(new TrackedAction(actionId, action, url, closesMessage));
    }
}
