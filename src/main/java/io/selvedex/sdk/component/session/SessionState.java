package io.selvedex.sdk.component.session;

import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.SettingsStore;
import io.selvedex.sdk.component.V1ToV2Migrator;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The session: a new one begins when the SDK is registered in a process, and the one before it is
 * reported once as end_session. Open events go to the listeners as EventParams.
 */
public final class SessionState {
    public final EventDispatcher eventDispatcher;
    public final SessionData sessionData;
    public final SettingsStore deeplinkFilter;
    public final FirstOpenChecker firstOpenChecker;
    public final List<IObserver<EventParams>> sessionStateListeners = new CopyOnWriteArrayList<>();
    /** The session before this one while its end_session is not reported; then sessionId. */
    public String lastSessionId;
    public String sessionId;
    /** Events emitted before any listener was registered, replayed by resume(). */
    public Runnable pendingStart;
    private final DataStore dataStore;
    private final V1ToV2Migrator migrator;
    private long lastSessionDuration;

    public SessionState(EventDispatcher eventDispatcher, SessionData sessionData, DataStore dataStore,
                        SettingsStore deeplinkFilter, V1ToV2Migrator migrator) {
        this.eventDispatcher = eventDispatcher;
        this.sessionData = sessionData;
        this.dataStore = dataStore;
        this.deeplinkFilter = deeplinkFilter;
        this.migrator = migrator;
        this.firstOpenChecker = new FirstOpenChecker(eventDispatcher);
    }

    private void save(String key, Object value) {
        eventDispatcher.save(new EventMessage(key, value, 5, getClass().getName(), true));
    }

    /**
     * Migrates V1 data, then begins a new session: the stored one becomes the last session, and
     * the per-session in-app caps are reset.
     */
    public final void onRegistered() {
        migrator.migrate();
        long now = System.currentTimeMillis();
        lastSessionId = eventDispatcher.getString(StorageKeys.STRING_LAST_CREATED_SESSION_ID, null);
        // With no stored times, both reads default to now, so the duration is 0.
        lastSessionDuration = eventDispatcher.getLong(StorageKeys.LONG_SESSION_LAST_ACTIVE_TIME, now)
                - eventDispatcher.getLong(StorageKeys.LONG_SESSION_START_TIME, now);
        // The new id is kept only in memory until the saves below.
        sessionId = CommonUtils.randomUUIDWithCurrentTime(now);
        save(StorageKeys.STRING_LAST_CREATED_SESSION_ID, sessionId);
        save(StorageKeys.LONG_SESSION_START_TIME, now);
        save(StorageKeys.LONG_SESSION_LAST_ACTIVE_TIME, now);
        // The caps reset only here, once per registration.
        dataStore.resetFrequencyCapPerSession();
        dataStore.requestInAppMessages();
    }

    /**
     * The length of the last session, in ms.
     */
    public final long getDuration() {
        return lastSessionDuration;
    }

    public final void resume() {
        // Cleared before running, so an event queued again during the replay is kept for the next
        // resume().
        Runnable pending = pendingStart;
        pendingStart = null;
        if (pending != null) {
            pending.run();
        }
    }

    /**
     * Emits the event; an end_session closes the last session, which is then not reported again.
     */
    public final void logEvent(EventParams eventParams) {
        if ("end_session".equals(eventParams.eventName)) {
            // Stores the session being closed, then moves lastSessionId on, so a second
            // end_session stores the current session id.
            save(StorageKeys.STRING_LAST_END_SESSION_ID, lastSessionId);
            lastSessionId = sessionId;
        }
        // Every event, queued or delivered, updates the last active time.
        save(StorageKeys.LONG_SESSION_LAST_ACTIVE_TIME, System.currentTimeMillis());
        if (sessionStateListeners.isEmpty()) {
            Runnable earlier = pendingStart;
            // Chains onto the earlier runnable, so the replay keeps the emit order. The replay
            // calls logEvent again, so with still no listeners the event is queued again.
            pendingStart = () -> {
                if (earlier != null) {
                    earlier.run();
                }
                logEvent(eventParams);
            };
            return;
        }
        for (IObserver<EventParams> listener : sessionStateListeners) {
            listener.update(eventParams);
        }
    }

    /**
     * Records an open: its id becomes the last open id, and for a first_open or deeplink_open
     * also the last first-open or deeplink id.
     */
    public final void trackEvent(String eventName, Map<String, Object> params) {
        EventParams eventParams = new EventParams("abx", eventName,
                params == null ? null : CommonUtils.parseValueWithDataType(params, CommonUtils.FixType.PREFIX), 0L, 0L);
        if ("first_open".equals(eventName)) {
            save(StorageKeys.STRING_LAST_FIRSTOPEN_ID, eventParams.eventId);
        } else if ("deeplink_open".equals(eventName)) {
            save(StorageKeys.STRING_LAST_DEEPLINK_ID, eventParams.eventId);
        }
        // Every open updates the last open id, whatever its name.
        save(StorageKeys.STRING_LAST_OPEN_ID, eventParams.eventId);
        logEvent(eventParams);
    }
}
