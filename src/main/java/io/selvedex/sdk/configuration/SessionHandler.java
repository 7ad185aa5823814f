/*
 * Routes SDK lifecycle calls, activity and intent callbacks, and event requests for a running
 * session to components supplied by a ComponentFactory and to use-case classes built over a shared
 * DataStore. On construction it adds itself as a listener on the session state, deeplink state and
 * session context, runs startup tracking when the context passes DeeplinkUtils.isValid, and
 * requests the app config. Each event or data call builds a new use-case object over the DataStore
 * and delegates to it. Activity start picks which open event to log (first_open, deeplink_open,
 * push_open or basic_open) and starts a per-context minute timer. Activity creation and incoming
 * intents log deeplink_open events, and for intents the tracking parameters are stripped from the
 * intent's data before the app reads it.
 */
package io.selvedex.sdk.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.core.network.ApiConnection;
import io.selvedex.sdk.core.network.ApiRequest;
import io.selvedex.sdk.request.StorageHolder;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.component.Icarus;
import io.selvedex.sdk.component.PushCache;
import io.selvedex.sdk.component.StringObserverHub;
import io.selvedex.sdk.component.session.DeeplinkState;
import io.selvedex.sdk.component.session.SessionContext;
import io.selvedex.sdk.component.session.SessionData;
import io.selvedex.sdk.component.session.SessionState;
import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.domain.model.DeferredRequest;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.domain.usecase.ConfigLoader;
import io.selvedex.sdk.domain.usecase.EventFilter;
import io.selvedex.sdk.domain.usecase.EventQueue;
import io.selvedex.sdk.domain.usecase.EventRecorder;
import io.selvedex.sdk.domain.usecase.JsonSender;
import io.selvedex.sdk.domain.usecase.SdkRestarter;
import io.selvedex.sdk.domain.usecase.SessionFlusher;
import io.selvedex.sdk.domain.usecase.StartupTracker;
import io.selvedex.sdk.domain.usecase.UserDataDeleter;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as an IObserver whose update records the EventParams it receives, and as a
 * SessionCallback; each instance is added to the listener lists of three session components during
 * construction.
 */
public final class SessionHandler implements IObserver, SessionCallback {
    /**
     * Supplies session components on demand; the getters used in onActivityCreated and
     * handleIntentDeeplink can throw ComponentCreateException, which those methods catch and log.
     */
    private ComponentFactory sessionSource;
    /**
     * Store handed to every use-case object this class creates; each call builds a new use case
     * over it rather than keeping one.
     */
    private DataStore dataStore;

    @Override
    public final void update(Object obj) {
        // The cast requires the notified value to be an EventParams; any other type throws
        // ClassCastException here.
        recordEvent((EventParams) obj);
    }

    public SessionHandler(ComponentFactory source, DataStore ds) {
        this.sessionSource = source;
        this.dataStore = ds;
        // Registers this handler as a listener on each component once that component is available;
        // the observers run at once, during construction.
        Icarus.of(source::getSessionState).then(this::registerSessionStateListener);
        Icarus.of(source::getDeeplinkState).then(this::registerDeeplinkListener);
        Icarus.of(source::getSessionContext).then(this::registerFlushListener);
        Icarus.of(source::getContext).then(context -> runStartupTasks(ds, context));
        // The config request runs after the registration and startup steps above, on a new
        // ConfigLoader over the same store.
        new ConfigLoader(ds).repository.requestAppConfig();
    }

    private static void runStartupTasks(DataStore dataStore, Context context) {
        // Startup tracking runs only when DeeplinkUtils.isValid accepts the context; the same
        // check runs again in initOnStart on each start.
        if (DeeplinkUtils.isValid(context)) {
            new StartupTracker(dataStore).track();
        }
    }

    @Override
    public final void handleCommand(Context context, String appKey, String method, Callback<String> callback) {
        // Ignores every argument and only logs a warning that the initialize command cannot run in
        // the Active state and the call is ignored; the callback is not invoked here.
        AbxLog.w(String.format("현재상태 : %s 에서는 %s 명령을 수행할 수 없습니다. 호출은 무시됩니다.", "Active", "initialize"), true);
    }

    @Override
    public final void handleUserPropertyChanged(EventData event) {
        // The filter result decides whether anything is recorded; the recorded event has no params
        // and zero in both numeric fields, so no data from the changed event reaches the recorder.
        final Boolean isValid = filterEvent(event);
        if (isValid) {
            recordEvent(new EventParams("abx", "user_property_changed", null, 0L, 0L));
        }
    }

    @Override
    public final Boolean filterEvent(EventData event) {
        // Builds a new EventFilter over the shared store on each call and returns its verdict
        // unchanged.
        return new EventFilter(dataStore).filter(event);
    }

    @Override
    public final void recordEvent(EventParams eventParams) {
        // Used by update and handleUserPropertyChanged; a new EventRecorder is built for each
        // call.
        new EventRecorder(dataStore).record(eventParams);
    }

    @Override
    public final void sendJsonData(String url, List<JSONObject> jsonData) {
        // Passes the url and JSON list straight to the sender's repository logEvents, with no
        // checks on empty or null input here.
        new JsonSender(dataStore).repository.logEvents(url, jsonData);
    }

    @Override
    public final void flushEvents() {
        // Flushing is carried out by asking the EventQueue repository to pause the session.
        new EventQueue(dataStore).repository.pauseSession();
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        // handleSessionStart receives the activity so it can read and mark the activity's deeplink
        // while choosing the open event.
        Icarus.of(sessionSource::getSessionState).then(state -> handleSessionStart(activity, state));
        // startSessionTimer skips creation when the context already has a timer, so repeated
        // activity starts do not add timers.
        Icarus.of(sessionSource::getSessionContext).then(SessionHandler::startSessionTimer);
    }

    @Override
    public final void start() {
        // Order: the session state is told it is registered, then startup tracking runs, then the
        // flusher starts the session, and last the dispatcher from the preferences getter is
        // initialized.
        Icarus.of(sessionSource::getSessionState).then((IObserver<SessionState>) SessionState::onRegistered);
        Icarus.of(sessionSource::getContext).then(this::initOnStart);
        new SessionFlusher(dataStore).repository.startSession();
        Icarus.of(sessionSource::getPreferences).then((IObserver<EventDispatcher>) EventDispatcher::initialize);
    }

    private void initOnStart(Context context) {
        if (DeeplinkUtils.isValid(context)) {
            new StartupTracker(dataStore).track();
        }
    }

    @Override
    public final void onActivityCreated(Activity activity) {
        try {
            // Either getter can throw ComponentCreateException, caught at the end of the method,
            // and then no event is logged.
            final SessionState sessionState = sessionSource.getSessionState();
            final DeeplinkState deeplinkState = sessionSource.getDeeplinkState();
            // When the session state's dispatcher sees deeplink params and no in-app message is
            // shown, the deeplink is left to handleSessionStart, whose non-first-open branch
            // tracks deeplink_open under the same in-app condition.
            final boolean handledOnStart = DeeplinkUtils.hasDeeplinkParam(activity, sessionState.eventDispatcher)
                    && !AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get();
            if (handledOnStart) {
                return;
            }
            // Reaching here means either no params were seen through the session state's
            // dispatcher or an in-app message is shown; the check is repeated through the deeplink
            // state's dispatcher.
            final boolean hasDeeplinkParam = DeeplinkUtils.hasDeeplinkParam(activity, deeplinkState.eventDispatcher);
            if (!hasDeeplinkParam) {
                AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Activity!", true);
                return;
            }
            final Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
            if (uri == null) {
                AbxLog.d("deeplink uri is null", true);
                return;
            }
            String deeplinkUriStr = uri.toString();
            Map<String, Object> deeplinkMap = DeeplinkUtils.parseQuery(deeplinkUriStr);
            // Duplicate query maps are dropped silently: nothing is saved, logged or notified for
            // them.
            boolean isDuplicate = deeplinkState.deeplinkFilter.isDuplicate(deeplinkMap);

            if (!isDuplicate) {
                // Query values are converted with the PREFIX fix type before being attached to the
                // event; both numeric fields are zero.
                EventParams eventParams = new EventParams(
                        "abx",
                        "deeplink_open",
                        CommonUtils.parseValueWithDataType(deeplinkMap, CommonUtils.FixType.PREFIX),
                        0L,
                        0L
                );
                // The new event id is stored under both the last deeplink id key and the last open
                // id key, so readers of either key see this deeplink event.
                deeplinkState.eventDispatcher.save(new EventMessage(
                        StorageKeys.STRING_LAST_DEEPLINK_ID,
                        eventParams.eventId,
                        5,
                        deeplinkState.getClass().getName(),
                        true
                ));
                deeplinkState.eventDispatcher.save(new EventMessage(
                        StorageKeys.STRING_LAST_OPEN_ID,
                        eventParams.eventId,
                        5,
                        deeplinkState.getClass().getName(),
                        true
                ));

                deeplinkState.logEvent(eventParams);
                // Observers receive the deeplink URI string, read from the activity a second time.
                StringObserverHub.SingletonHolder.getInstance().notifyObservers(DeeplinkUtils.getDeeplinkUri(activity).toString());
                // Marking the activity handled is the last step, after the event is logged and
                // observers are notified.
                DeeplinkUtils.markDeeplinkHandled(activity, deeplinkState.eventDispatcher);
            }
        } catch (ComponentFactory.ComponentCreateException e) {
            // Only the stack trace is logged; the method returns without logging any event.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return;
        }
    }

    @Override
    public final void handleIntentDeeplink(Intent intent) {
        try {
            final SessionState sessionState = sessionSource.getSessionState();
            final DeeplinkState deeplinkState = sessionSource.getDeeplinkState();
            // Same gate as in onActivityCreated, with the params read from the intent instead of
            // an activity.
            final boolean handledOnStart = DeeplinkUtils.hasDeeplinkParam(intent, sessionState.eventDispatcher)
                    && !AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get();
            if (handledOnStart) {
                return;
            }
            final boolean hasDeeplinkParam = DeeplinkUtils.hasDeeplinkParam(intent, deeplinkState.eventDispatcher);
            if (!hasDeeplinkParam) {
                AbxLog.e("Check selvedex Parameters :: There is no selvedex deeplink parameter in Intent!", true);
                return;
            }
            final Uri uri = DeeplinkUtils.getDeeplinkUri(intent);
            if (uri == null) {
                AbxLog.d("deeplink uri is null", true);
                return;
            }
            String deeplinkUriStr = uri.toString();
            Map<String, Object> deeplinkMap = DeeplinkUtils.parseQuery(deeplinkUriStr);
            boolean isDuplicate = deeplinkState.deeplinkFilter.isDuplicate(deeplinkMap);

            if (!isDuplicate) {
                EventParams eventParams = new EventParams(
                        "abx",
                        "deeplink_open",
                        CommonUtils.parseValueWithDataType(deeplinkMap, CommonUtils.FixType.PREFIX),
                        0L,
                        0L
                );
                deeplinkState.eventDispatcher.save(new EventMessage(
                        StorageKeys.STRING_LAST_DEEPLINK_ID,
                        eventParams.eventId,
                        5,
                        deeplinkState.getClass().getName(),
                        true
                ));
                deeplinkState.eventDispatcher.save(new EventMessage(
                        StorageKeys.STRING_LAST_OPEN_ID,
                        eventParams.eventId,
                        5,
                        deeplinkState.getClass().getName(),
                        true
                ));

                deeplinkState.logEvent(eventParams);
                StringObserverHub.SingletonHolder.getInstance().notifyObservers(DeeplinkUtils.getDeeplinkUri(intent).toString());

                EventDispatcher dispatcher = deeplinkState.eventDispatcher;

                if (intent != null) {
                    if (intent.getData() != null) {

                        // The data URI is decoded once and reparsed, so the parameter values read
                        // below are decoded, while query holds the intent's raw data string, which
                        // is the text actually edited.
                        String sanitized = Uri.decode(intent.getData().toString());
                        Uri sanitizedUri = Uri.parse(sanitized);
                        // A '#' would make Uri treat the remainder as a fragment and hide later
                        // query parameters, so each '#' is re-encoded before getQueryParameter runs.
                        if (sanitizedUri.toString().indexOf('#') != -1) {
                            sanitizedUri = Uri.parse(sanitizedUri.toString().replaceAll("\\#", "%23"));
                        }

                        String query = intent.getDataString();

                        // Android's Uri.getQueryParameter throws UnsupportedOperationException for
                        // opaque URIs, so parameter stripping runs only for hierarchical ones.
                        if (sanitizedUri != null && sanitizedUri.isHierarchical()) {

                            // Remove the selvedex tracking parameters from the data string handed to the app
                            if (null != sanitizedUri.getQueryParameter("abx_tid")) {
                                String clickMatchParam = "abx_tid=" + sanitizedUri.getQueryParameter("abx_tid");
                                String replaceParam = clickMatchParam + "&";
                                if (sanitizedUri.getQuery().length() == clickMatchParam.length()) {
                                    replaceParam = "?" + clickMatchParam;
                                } else if (null != query && query.length() - clickMatchParam.length() == query.indexOf(clickMatchParam)) {
                                    replaceParam = "&" + clickMatchParam;
                                }

                                if (!CommonUtils.isNullOrEmpty(query)) {
                                    // Only the first match is removed; it is matched as plain
                                    // text, whatever characters the value holds.
                                    query = query.replaceFirst(Pattern.quote(replaceParam), "");
                                }
                            } else {
                                AbxLog.d("abx_tid doesn't exist", true);
                            }

                            if (null != sanitizedUri.getQueryParameter("abx_tracker_id")) {
                                String clickMatchParam = "abx_tracker_id=" + sanitizedUri.getQueryParameter("abx_tracker_id");
                                String replaceParam = clickMatchParam + "&";
                                if (clickMatchParam.equals(Uri.parse(query).getQuery())) {
                                    replaceParam = "?" + clickMatchParam;
                                } else if (null != query && query.length() - clickMatchParam.length() == query.indexOf(clickMatchParam)) {
                                    replaceParam = "&" + clickMatchParam;
                                }

                                if (!CommonUtils.isNullOrEmpty(query)) {
                                    query = query.replaceFirst(Pattern.quote(replaceParam), "");
                                }
                            } else {
                                AbxLog.d("abx_tracker_id doesn't exist", true);
                            }

                            // The stored app key may be null and is passed to hasAppLink as is.
                            String appKey = dispatcher.getString(StorageKeys.STRING_APPKEY, null);
                            if (DeeplinkUtils.hasAppLink(sanitizedUri, appKey) && !CommonUtils.isNullOrEmpty(query)) {
                                // The marker is appended only if the incoming URI lacks it, so a
                                // marked link is not marked twice; it goes onto the stripped
                                // string.
                                if (sanitizedUri.getQueryParameter("is_used_abx_applink") == null) {
                                    query = Uri.parse(query).buildUpon().appendQueryParameter("is_used_abx_applink", "true").build().toString();
                                }
                            }

                            // The intent's data is replaced only when a tracking parameter or an
                            // app link was found; otherwise the original data stays and an error
                            // is logged.
                            if (null != sanitizedUri.getQueryParameter("abx_tid") || null != sanitizedUri.getQueryParameter("abx_tracker_id") || DeeplinkUtils.hasAppLink(sanitizedUri, appKey)) {
                                intent.setData(Uri.parse(query));
                            } else {
                                AbxLog.e("Check Selvedex Parameters :: There is no Deeplink information in Activity!", true);
                            }
                        }
                    }
                }
            }
        } catch (ComponentFactory.ComponentCreateException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return;
        }
    }

    @Override
    public final void sendMessage(EventMessage message) {
        // The message is saved into the dispatcher from the preferences getter, not into one held
        // by this class.
        Icarus.of(sessionSource::getPreferences).then(dispatcher -> dispatchEvent(message, dispatcher));
    }

    private static void dispatchEvent(EventMessage message, EventDispatcher dispatcher) {
        dispatcher.save(message);
    }

    @Override
    public final void deleteUserData(String seed, Callback<Void> callback) {
        AbxLog.d("Delete user data api called!", true);
        // The seed and callback go straight to a new UserDataDeleter, which reports through that
        // callback.
        new UserDataDeleter(dataStore, callback).delete(seed);
    }

    @Override
    public final void restartSdk(String baseJs, Callback<Void> callback) {
        AbxLog.d("Restart SDK api called!", true);
        // The baseJs argument and callback are handed to a new SdkRestarter, which reports through
        // the callback.
        new SdkRestarter(dataStore, callback).restart(baseJs);
    }

    private static void startSessionTimer(SessionContext context) {
        // A null timer is the only trigger, so each SessionContext keeps at most one Timer from
        // this method.
        if (context.timer == null) {
            context.timer = new Timer();
            // The task first runs after 60000 ms (one minute) and then repeats every 60000 ms.
            context.timer.schedule(context.new SessionTimerTask(), 60000L, 60000L);
        }
    }

    private static void handleSessionStart(Activity activity, SessionState state) {
        // A pending start takes priority: the state resumes and no open or end event is logged for
        // this start.
        if (state.pendingStart != null) {
            state.resume();
            return;
        }
        // While an in-app message is shown, no session events are logged for this start.
        if (!AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get()) {
            // end_session is logged only while the last session differs from this one.
            if (!CommonUtils.isNullOrEmpty(state.lastSessionId) && !state.lastSessionId.equals(state.sessionId)) {
                // The closing event carries the state's duration as its second numeric field and
                // no params.
                state.logEvent(new EventParams(
                        "abx",
                        "end_session",
                        null,
                        0L,
                        state.getDuration()));
            }
            final String firstOpenId = state.sessionData.storage.getString(StorageKeys.STRING_LAST_FIRSTOPEN_ID, null);
            // A missing last first-open id marks the first open as pending; once an id is stored,
            // later starts go to the deeplink, push or basic open branch.
            boolean isFirstOpenPending = firstOpenId == null;
            if (isFirstOpenPending) {
                // When the checker reports true, only basic_open is tracked and the deferred
                // request below is skipped; otherwise first_open is tracked with the session
                // params.
                if (state.firstOpenChecker.isFirstOpen()) {
                    state.trackEvent("basic_open",
                            null);
                } else {
                    Map<String, Object> params = state.sessionData.getParams();
                    AbxLog.d("FirstOpen start", true);
                    state.trackEvent("first_open", params);
                    AbxLog.d("FirstOpen finished successfully", true);

                    SessionData sessionData = state.sessionData;
                    String adID = sessionData.storage.getString(StorageKeys.STRING_ADID, null);
                    AbxLog.d("getDeferredDeeplink start ::: ", true);
                    // The deferred deeplink request needs a stored ADID; without one only a
                    // warning is logged.
                    if (null != adID) {
                        try {
                            ApiConnection connection = new ApiConnection(sessionData.new DeferredResponseCallback());
                            // The ADID is read again from the same storage through a StorageHolder
                            // for the DeferredRequest; the response goes to the session data's
                            // DeferredResponseCallback.
                            String adid = new StorageHolder(sessionData.storage).storage.getString(StorageKeys.STRING_ADID, null);
                            DeferredRequest request = new DeferredRequest("and", adid);
                            ApiRequest deferredDeepRequestData = new ApiRequest(sessionData.storage, sessionData.context).withModel(request);
                            connection.execute(deferredDeepRequestData);
                        } catch (JSONException e) {
                            AbxLog.e("Deferred Deeplink Request Error: " + e.getMessage(), true);
                            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
                        }
                    } else {
                        AbxLog.w("AdvertisingId null, so cannot get DeferredDeeplink data", true);
                    }
                    // Runs after first_open whether or not the deferred request was sent.
                    DeeplinkUtils.markDeeplinkHandled(activity, state.eventDispatcher);
                }
            } else {
                // A deeplink takes precedence over a push open; both branches return, so
                // basic_open is not also tracked.
                if (DeeplinkUtils.hasDeeplinkParam(activity, state.eventDispatcher)) {
                    final Uri uri = DeeplinkUtils.getDeeplinkUri(activity);
                    if (uri == null) {
                        AbxLog.d("deeplink uri is null", true);
                    } else {
                        String deeplinkUriStr = uri.toString();
                        Map<String, Object> deeplinkMap = DeeplinkUtils.parseQuery(deeplinkUriStr);
                        // A null URI or a duplicate deeplink falls through to the basic_open at
                        // the end.
                        boolean isDuplicate = state.deeplinkFilter.isDuplicate(deeplinkMap);

                        if (!isDuplicate) {
                            state.trackEvent("deeplink_open",
                                    deeplinkMap);

                            StringObserverHub.SingletonHolder.getInstance().notifyObservers(deeplinkUriStr);
                            DeeplinkUtils.markDeeplinkHandled(activity, state.eventDispatcher);
                            return;
                        }
                    }
                } else if (PushCache.PushHolder.getInstance().pushOpened.get()) {
                    state.trackEvent("push_open",
                            PushCache.PushHolder.getInstance().pushData);
                    // The flag is cleared after tracking, so the same push is not reported as an
                    // open again on the next start.
                    PushCache.PushHolder.getInstance().pushOpened.getAndSet(false);
                    return;
                }
                // No deeplink or push was consumed, so this is a plain open
                state.trackEvent("basic_open",
                        null);
            }
        }
    }

    private void registerFlushListener(SessionContext context) {
        // Called once from the constructor; adds this handler to the session context's flush
        // listeners.
        context.flushListeners.add(this);
    }

    private void registerDeeplinkListener(DeeplinkState state) {
        // Called once from the constructor; adds this handler to the deeplink state's listeners.
        state.listeners.add(this);
    }

    private void registerSessionStateListener(SessionState state) {
        // Called once from the constructor; adds this handler to the session state's listeners.
        state.sessionStateListeners.add(this);
    }

}
