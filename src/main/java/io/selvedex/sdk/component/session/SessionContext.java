/*
 * Holds a public Timer, a flush-listener list and the task the timer runs; each run pauses the
 * session through the data store, then requests in-app messages again once the stored expiry has
 * passed.
 */
package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.repository.EventDispatcher;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session's one-minute timer: it sends the queued events and fetches the in-app campaigns
 * again once they have expired.
 */
public final class SessionContext {
    /**
     * Not assigned here; whoever schedules SessionTimerTask sets it.
     */
    public Timer timer;
    public final List<IObserver<EventParams>> flushListeners = new CopyOnWriteArrayList<>();
    private final EventDispatcher storage;
    private final DataStore dataStore;

    public SessionContext(EventDispatcher storage, DataStore dataStore) {
        this.storage = storage;
        this.dataStore = dataStore;
    }

    public final class SessionTimerTask extends TimerTask {
        @Override
        public void run() {
            dataStore.pauseSession();
            // Expiry is the last response time plus the minutes to expiry, in ms: a response at
            // 1,000,000 with 5 minutes expires at 1,300,000. With neither key stored it is 0, so
            // every run requests.
            long expiresAt = storage.getLong(StorageKeys.LONG_IN_APP_MESSAGE_LAST_RESPONSE_TIME, 0L)
                    + storage.getInt(StorageKeys.INT_IN_APP_MESSAGE_MINUTES_TO_EXPIRY, 0) * 60000L;
            if (System.currentTimeMillis() >= expiresAt) {
                dataStore.requestInAppMessages();
            }
        }
    }
}
