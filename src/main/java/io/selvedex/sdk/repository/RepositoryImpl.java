/*
 * Filters, builds and forwards analytics events to the session observer, and runs the SDK's
 * session, app-config, GDPR erasure, in-app message, delete and restart requests through
 * ApiConnection. The shared EventDispatcher storage carries the state that gates this work, such
 * as the in-app-message-active flag, the all-stop check and the SDK status. A single-thread
 * executor orders activity start and stop updates, in-app message lookups, frequency-cap resets
 * and saves of message responses, so a queued trigger sees the activity left by the lifecycle
 * tasks queued before it. clearUserData tears down the message tables, both executors and storage,
 * and onRestartResult recreates the tables and executors once the server sync succeeds on a
 * non-active SDK.
 */
package io.selvedex.sdk.repository;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import io.selvedex.sdk.core.AppStateManager;
import io.selvedex.sdk.core.SdkManager;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.core.data.EventMessage;
import io.selvedex.sdk.core.data.StorageKeys;
import io.selvedex.sdk.core.network.ApiConnection;
import io.selvedex.sdk.core.network.ApiRequest;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.Callback;
import io.selvedex.sdk.component.ComponentFactory;
import io.selvedex.sdk.component.EventRepository;
import io.selvedex.sdk.component.Icarus;
import io.selvedex.sdk.component.SessionObserver;
import io.selvedex.sdk.component.WifiRepeater;
import io.selvedex.sdk.domain.ApiUrls;
import io.selvedex.sdk.domain.DataStore;
import io.selvedex.sdk.domain.model.ApiAction;
import io.selvedex.sdk.domain.model.Event;
import io.selvedex.sdk.domain.model.EventData;
import io.selvedex.sdk.domain.model.EventParams;
import io.selvedex.sdk.domain.model.InAppMessageRequest;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.domain.model.SdkStatus;
import io.selvedex.sdk.inappmessage.InAppMessage;
import io.selvedex.sdk.inappmessage.InAppMessageDao;
import io.selvedex.sdk.inappmessage.InAppMessageDialog;
import io.selvedex.sdk.inappmessage.InAppMessageFactories;
import io.selvedex.sdk.inappmessage.InAppMessageFactory;
import io.selvedex.sdk.request.CommonModelBuilder;
import io.selvedex.sdk.request.ComponentHolder;
import io.selvedex.sdk.request.DeleteRestartModelProvider;
import io.selvedex.sdk.request.ErasureRequestBuilder;
import io.selvedex.sdk.request.EventBuilder;
import io.selvedex.sdk.utils.CommonUtils;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public final class RepositoryImpl implements DataStore {
    /**
     * Shared key-value store that nearly every method reads or writes; clearUserData replaces its
     * caches and clears its preferences.
     */
    EventDispatcher storage;
    private Context context;

    /**
     * Holds the in-app message tables, its own executor and dbHelper; clearUserData drops those
     * tables and onRestartResult recreates them.
     */
    InAppMessageDao database;
    private InAppMessageFactories factories;
    private InAppMessageDialog dialog;
    private AdvertisingIdInfo advertisingIdInfo;

    /**
     * Single worker thread for activity tracking, trigger lookups, frequency-cap resets and
     * response saves; shut down by shutdown or clearUserData and replaced in onRestartResult.
     */
    ExecutorService executor;

    /**
     * Activity that in-app messages are shown on; onActivityStarted and onActivityStopped change
     * it through executor tasks, and clearUserData sets it to null directly.
     */
    private Activity currentActivity;

    /**
     * Created in registerWifiCallback and started or stopped by the Wi-Fi network callback; stays
     * null below API 21.
     */
    WifiRepeater wifiHandler;

    private ConnectivityManager connectivityManager;
    /**
     * Kept so clearUserData can unregister it; null until registerWifiCallback runs on API 21 or
     * higher.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private final ComponentFactory components;

    public RepositoryImpl(final ComponentFactory component) {
        this.components = component;

        // If a component getter throws, every assignment after it is skipped and those fields stay
        // null; the executor null checks in later methods return early in that case.
        try {
            this.storage = component.getPreferences();
            this.context = component.getContext();
            this.database = new InAppMessageDao(this.context, this.storage);
            // One thread means the submitted tasks run in submission order, one at a time.
            this.executor = Executors.newSingleThreadExecutor();
            this.factories = new InAppMessageFactories(this.database);
            this.advertisingIdInfo = component.getAdvertisingIdInfo();
        } catch (ComponentFactory.ComponentCreateException e) {
            // fall through
        }
    }

    /**
     * Builds the Event through the user-properties store and returns whatever the then-block
     * stored, or null if the block did not run; both logging paths check for null.
     */
    private Event createEventModel(final EventParams param) {
        // The holder lets the lambda pass back its result, because captured locals must be
        // effectively final.
        AtomicReference<Event> eventModel = new AtomicReference<>();
        Icarus.of(this.components::getUserPropertiesStore)
                .then(
                        repository -> buildEventModel(param, eventModel, repository)
                );
        return eventModel.get();
    }

    private void buildEventModel(final EventParams param, final AtomicReference<Event> eventModel, final EventRepository repository) {
        final EventBuilder eventBuilder = new EventBuilder(repository, this.storage);

        eventBuilder.event = param;
        // createEventModel reads the holder as soon as Icarus returns, so the value set here is
        // only seen if then ran the block on the calling thread.
        eventModel.getAndSet((Event) eventBuilder.buildEvent());
    }

    @Override
    public final Boolean checkTrigger(final EventData param) {
        // Starts at false, so without a user-properties store the answer is no trigger match.
        final AtomicBoolean result = new AtomicBoolean(false);

        Icarus.of(this.components::getUserPropertiesStore)
                .then(
                        repository -> {
                            result.getAndSet(repository.matchTrigger(param));
                        }
                );

        return result.get();
    }

    @Override
    public final void registerStorage() {
        // hand the storage to SdkManager
        SdkManager.SingletonHolder.getInstance().setStorage(this.storage);
    }

    /**
     * Logs one internal event in the "abx" group as several pages: each JSONObject becomes its own
     * Event, and all of them share one event ID, datetime, previous ID and pair of order numbers,
     * with abx:page set to 1, 2, 3 in list order. An empty list publishes nothing, but
     * STRING_PREV_ID still moves to the new ID.
     */
    @Override
    public final void logEvents(final String name, final List<JSONObject> values) {
        // skip blocked events
        if (SdkManager.SingletonHolder.getInstance().isBlocked(name, "abx")) {
            return;
        }

        boolean isFiltered = Icarus.of(this.components::getEventValidator)
                .map(
                        // internal events are checked with the "abx:" prefix
                        eventValidator -> {
                            // The check uses the prefixed name, so a filter entry for "abx:foo"
                            // blocks logEvents("foo", ...).
                            return eventValidator.isFiltered("abx:" + name);
                        }
                )
                .orDefault(false);
        if (isFiltered) {
            return;
        }

        // build the event log
        long currentTime = System.currentTimeMillis();
        String eventID = CommonUtils.randomUUIDWithCurrentTime(currentTime);
        String eventDatetime = CommonUtils.getCurrentUTCInDBFormat(currentTime);
        // Links this batch to the last logged event; null when no earlier ID is stored.
        String prevEventID = this.storage.getString(StorageKeys.STRING_PREV_ID, null);

        long sessionOrderNo = this.storage.getLong(StorageKeys.LONG_SESSION_ORDER_NO);
        long eventOrderNo = this.storage.getLong(StorageKeys.LONG_EVENT_ORDER_NO);

        // Page numbers start at 1 and rise by one for each published page.
        int page = 1;
        for (JSONObject value : values) {
            try {
                // The number goes through a throwaway JSONObject and parseValueWithDataType with
                // PREFIX so it takes the same typed string form as other values; on JSONException
                // the error is only logged and the page is still published, possibly without the
                // field.
                value.put("abx:page", CommonUtils.parseValueWithDataType(new JSONObject().put("abx:page", page), CommonUtils.FixType.PREFIX).getString("abx:page"));
            } catch (final JSONException e) {
                AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            }
            // Only the properties map differs between pages; the IDs, the group, the name, the
            // order numbers and the datetime are the same for each page.
            final EventParams param = new EventParams(
                    eventID,
                    prevEventID,
                    "abx",
                    name,
                    CommonUtils.getMapFromJSONObject(value),
                    sessionOrderNo,
                    eventOrderNo,
                    eventDatetime);

            final Event eventModel = createEventModel(param);
            // A null model stops the remaining pages and also skips the STRING_PREV_ID save after
            // the loop.
            if (eventModel == null) {
                AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
                return;
            }

            Icarus.of(this.components::getSessionObserver)
                    .then(
                            sessionObserver -> publishEventModel(eventModel, sessionObserver)
                    );
            page++;
        }

        // Saved once after the loop, so the next event's prevEventID points at this batch's shared
        // ID.
        this.storage.save(new EventMessage(StorageKeys.STRING_PREV_ID, eventID, 5, getClass().getName(), true));
    }

    private static void publishEventModel(final Event eventModel, final SessionObserver sessionObserver) {
        sessionObserver.onEvent(eventModel);
    }

    /**
     * Runs the same block, filter and build steps as logEvents for a single caller-built
     * EventParams, then queues it, saves its ID as the previous ID, may end the session and checks
     * for an in-app message trigger. An event stopped at any of the first three steps does none of
     * these.
     */
    @Override
    public final void logEvent(final EventParams param) {
        // skip blocked events
        if (SdkManager.SingletonHolder.getInstance().isBlocked(param.eventName, param.group)) {
            return;
        }

        // Unlike logEvents, the validator gets the whole EventParams rather than a prefixed name.
        boolean isFiltered = Icarus.of(this.components::getEventValidator)
                .map(
                        eventValidator -> {
                            return eventValidator.isFiltered(param);
                        }
                )
                .orDefault(false);

        if (isFiltered) {
            return;
        }

        final Event eventModel = createEventModel(param);
        if (eventModel == null) {
            AbxLog.e("repositoryImpl::logEvent error!! eventModel is null", true);
            return;
        }

        // queueing
        Icarus.of(this.components::getSessionObserver)
                .then(
                        sessionObserver -> notifyEventObserver(eventModel, sessionObserver)
                );

        // Saved after queueing, so the next event's prevEventID refers to this event.
        this.storage.save(new EventMessage(StorageKeys.STRING_PREV_ID, param.eventId, 5, getClass().getName(), true));

        // stop the current session once end_session has been logged
        Icarus.of(this.components::getContext)
                .then(
                        context -> handleSessionEnd(param, context)
                );

        // the event may trigger an in-app message
        scheduleInAppMessage(param.eventName);

    }

    private static void notifyEventObserver(final Event eventModel, final SessionObserver sessionObserver) {
        sessionObserver.onEvent(eventModel);
    }

    /**
     * Stops the session only when all three hold: the network is connected, InAppMessageState is
     * not marked session-paused, and the name is exactly "end_session". For example, end_session
     * logged while offline leaves the session running.
     */
    private void handleSessionEnd(EventParams param, final Context context) {
        boolean shouldStopSession =
                DeeplinkUtils.isNetworkConnected(context)
                        && !AppStateManager.InAppMessageState.getInstance().sessionPaused.get()
                        && param.eventName.equals("end_session");
        if (shouldStopSession) {
            this.stopSession();
        }
    }

    @Override
    public final void startSession() {
        // Each session call is forwarded to the SessionObserver component and does nothing if
        // Icarus yields none.
        Icarus.of(this.components::getSessionObserver)
                .then(
                        SessionObserver::onStart
                );
    }

    @Override
    public final void pauseSession() {
        Icarus.of(this.components::getSessionObserver)
                .then(
                        SessionObserver::onPause
                );
    }

    @Override
    public final void stopSession() {
        Icarus.of(this.components::getSessionObserver)
                .then(
                        SessionObserver::onStop
                );
    }

    /**
     * Fetches the app configuration with a GET to APP_CONFIG_URL built from the stored app key. On
     * success the response goes to SdkManager.setAppConfig and storage is handed over again; a
     * failure is only logged.
     */
    @Override
    public final void requestAppConfig() {
        // When isGdprForgetMe reports true the config request is skipped entirely; the run action
        // itself does nothing.
        if (DeeplinkUtils.isGdprForgetMe(this.storage, RepositoryImpl::noOp)) {
            return;
        }

        if (DeeplinkUtils.isAllStop(this.storage)) {
            AbxLog.d("SELVEDEX ALL STOP :: don't synchronize with server", false);
            return;
        }

        AbxLog.d("Trying to get application settings..", false);
        AbxLog.d("requestAppConfig API called!", true);
        try {
            ApiConnection.ApiCallback apiCallback = new ApiConnection.ApiCallback() {
                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("App-Config : connectSuccess ! : " + response, true);
                    // update S3 Config
                    SdkManager.SingletonHolder.getInstance().setAppConfig(response, storage);
                    // Hands storage to SdkManager again after the config is applied, in the same
                    // way registerStorage does.
                    SdkManager.SingletonHolder.getInstance().setStorage(storage);
                }

                @Override
                public void onFailure(final int responseCode) {
                    AbxLog.w("AppSyncConfig Failed : " + "Can not get S3 config.json file.... " + " responseCode : " + responseCode, true);
                }
            };

            final ApiConnection apiConnection = new ApiConnection(apiCallback);

            final String appKey = this.storage.getString(StorageKeys.STRING_APPKEY, null);
            // With no stored app key, the %s conversion in String.format writes the text "null"
            // into the URL.
            final String requestUrl = String.format(ApiUrls.APP_CONFIG_URL, appKey);

            // The url and method are set directly here, while the other requests in this class
            // take theirs from withModel.
            final ApiRequest request = new ApiRequest(this.storage, this.context);
            request.url = requestUrl;
            request.method = ApiRequest.ApiMethod.GET;
            apiConnection.execute(request);

        } catch (Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
        }
    }

    /**
     * Sends an erasure request built from storage. Both outcomes set LONG_GDPR_FORGETME to 1, and
     * LONG_GDPR_FORGETME_SERVER_SYNC records 1 on success and 0 on failure.
     */
    @Override
    public final void requestGdprForget() {
        try {
            ApiConnection.ApiCallback apiCallback = new ApiConnection.ApiCallback() {
                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("GDPR connect success!!", true);
                    storage.save(new EventMessage(StorageKeys.LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
                    // GDPR Server Sync
                    storage.save(new EventMessage(StorageKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 1L, 5, getClass().getName(), true));
                }

                @Override
                public void onFailure(final int responseCode) {
                    AbxLog.d("GDPR connect failed!! responseCode : " + responseCode, true);
                    storage.save(new EventMessage(StorageKeys.LONG_GDPR_FORGETME, 1L, 5, getClass().getName(), true));
                    // GDPR Server Sync
                    storage.save(new EventMessage(StorageKeys.LONG_GDPR_FORGETME_SERVER_SYNC, 0L, 5, getClass().getName(), true));
                }
            };

            final ApiConnection apiConnection = new ApiConnection(apiCallback);
            ErasureRequestBuilder erasureRequestBuilder = new ErasureRequestBuilder(this.storage);
            final RequestModel requestModel = erasureRequestBuilder.buildErasureRequest();

            // toString(4) pretty-prints the JSON with four-space indents for the debug log.
            AbxLog.d("GDPRModel : " + requestModel.toJson().toString(4), true);

            final ApiRequest request = new ApiRequest(this.storage, this.context)
                    .withModel(requestModel);
            apiConnection.execute(request);
        } catch (final Exception e) {
            AbxLog.e("API Error: " + e.getMessage(), false);
            AbxLog.e("GDPR Request Error: " + e.getMessage(), true);
        }
        // Runs on every path, including after an exception while building or sending the request.
        this.storage.commit();
    }

    /**
     * On API 21 or higher, registers a callback limited to Wi-Fi-transport networks that starts
     * wifiHandler when such a network becomes available and stops it when the network is lost. A
     * repeat call replaces both fields with new objects.
     */
    @Override
    public final void registerWifiCallback() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.wifiHandler = new WifiRepeater(this.storage);

            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);

            this.networkCallback = null;

            final NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // add satisfy criteria - to have android set up WiFi only
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            final NetworkRequest networkRequest = builder.build();

            this.networkCallback = new ConnectivityManager.NetworkCallback() {
                // Network is now available

                @Override
                public void onAvailable(Network network) {
                    super.onAvailable(network);

                    // The field is read when the callback fires, so this uses whichever handler
                    // the field holds at that moment.
                    wifiHandler.start();
                }

                // Network is lost
                @Override
                public void onLost(Network network) {
                    super.onLost(network);

                    AbxLog.d("SKB:: Wifi is disconnected! Cancel repeat.", true);
                    wifiHandler.stop();
                }
            };

            this.connectivityManager.registerNetworkCallback(networkRequest, this.networkCallback);
        }
    }

    /**
     * Sets CurrentFrequencyCapPerSession to zero in every CurrentFrequency row on the executor
     * thread, keeping the write off the caller and ordered with trigger lookups.
     */
    @Override
    public final void resetFrequencyCapPerSession() {
        // if executor is null or shutdowned, return
        if (this.executor == null || this.executor.isShutdown()) {
            return;
        }

        this.executor.submit(this::resetFrequencyCapInDb);
    }

    private void resetFrequencyCapInDb() {
        final SQLiteDatabase db = this.database.dbHelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("CurrentFrequencyCapPerSession", 0);
        // A null where clause updates every row; an empty table updates zero rows and still takes
        // the success branch, because only -1 counts as failure.
        if (db.update("CurrentFrequency", cv, null, null) == -1 ) {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession Fail!", true);
        } else {
            AbxLog.d("resetFrequencyCapPerSessionQuery: resetFrequencyCapPerSession SUCCESS", true);
        }
    }

    /**
     * Queues a trigger lookup only when the in-app-message-active flag is exactly 1 (a missing key
     * reads as -1), the executor accepts work and an unfinished current activity exists.
     */
    @Override
    public final void scheduleInAppMessage(final String name) {
        if (this.storage.getLong(StorageKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            return;
        }

        if (this.executor == null || this.executor.isShutdown()) {
            return;
        }

        if (this.currentActivity == null || this.currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }

        this.executor.submit(() -> triggerInAppMessage(name));
    }

    private void triggerInAppMessage(final String name) {
        // Checked again on the worker thread, because a stop task queued earlier may have cleared
        // the activity before this task runs.
        if (this.currentActivity == null || this.currentActivity.isFinishing()) {
            AbxLog.d("InAppMessage:: Can't use current activity!", true);
            return;
        }

        // if an in app message is already shown, return
        if (AppStateManager.InAppMessageState.getInstance().inAppMessageShown.get()) {
            AbxLog.d("InAppMessage already shown", true);
            return;
        }

        try {
            // check portrait
            final boolean isPortrait = this.currentActivity.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT;

            // A null result, meaning no message for this event and orientation, shows nothing.
            final InAppMessage inAppMessage = this.database.getInAppMessageByTriggerEvent(name, isPortrait);
            if (inAppMessage != null) {
                // pick the factory for the message type; a missing factory ends in the NullPointerException handler
                final InAppMessageFactory factory;
                // The type strings are compared exactly, including case.
                switch (inAppMessage.type) {
                    case "full_screen":
                        factory = this.factories.fullScreenFactory;
                        break;
                    case "modal":
                        factory = this.factories.modalFactory;
                        break;
                    case "sticky_banner":
                        factory = this.factories.stickyBannerFactory;
                        break;
                    default:
                        AbxLog.w("Invalid in app message type. Cannot get factory.", true);
                        factory = null;
                        break;
                }

                // setDialog keeps the dialog that is shown, so dismissInAppDialog can close it
                // later.
                factory.show(this.currentActivity, inAppMessage, this::setDialog);
            }
        } catch (final NullPointerException e) {
            AbxLog.e("triggerInAppMessage: nullpointerException" + Arrays.toString(e.getStackTrace()), true);
        }

    }

    private void setDialog(final InAppMessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void dismissInAppDialog() {
        // The reference is cleared whether or not the dialog was still showing, so a second call
        // does nothing.
        if (this.dialog != null) {
            if (this.dialog.isShowing()) {
                this.dialog.dismiss();
            }
            this.dialog = null;
        }
    }

    /**
     * shutdown lets already queued tasks finish but refuses new ones, which turns the later
     * isShutdown checks elsewhere into early returns; the writable database is then closed.
     */
    @Override
    public final void shutdown() {
        if (this.executor != null) {
            this.executor.shutdown();
        }

        this.database.dbHelper.getWritableDatabase().close();
    }

    /**
     * Queued instead of assigned directly, so the change keeps its place relative to trigger tasks
     * already waiting on the executor.
     */
    @Override
    public final void onActivityStarted(final Activity activity) {
        // if executor is null or shutdowned, return
        if (this.executor == null || this.executor.isShutdown()) {
            return;
        }

        // set current activity
        this.executor.submit(() -> setCurrentActivity(activity));
    }

    private void setCurrentActivity(final Activity activity) {
        this.currentActivity = activity;
    }

    @Override
    public final void onActivityStopped(final Activity activity) {
        // if executor is null or shutdowned, return
        if (this.executor == null || this.executor.isShutdown()) {
            return;
        }

        // clear current activity
        this.executor.submit(() -> clearCurrentActivity(activity));
    }

    /**
     * Clears the field only when the stopped activity is the current one. For example, if B starts
     * before A stops, A's stop leaves B in place.
     */
    private void clearCurrentActivity(final Activity activity) {
        if (this.currentActivity == activity) {
            this.currentActivity = null;
        }
    }

    /**
     * Builds an InAppMessageRequest from the common model and the stored checksum (an empty string
     * when none is stored), then runs the call on the executor. A successful response is queued on
     * the same executor to be saved through the DAO.
     */
    @Override
    public final void requestInAppMessages() {
        if (this.storage.getLong(StorageKeys.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, -1L) != 1L) {
            return;
        }

        AbxLog.d("inAppMessageApiConnection start ::: ", true);

        try {
            ApiConnection.ApiCallback apiCallback = new ApiConnection.ApiCallback() {
                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection connectSuccess !! response: " + response, true);
                    if (executor != null && !executor.isShutdown()) {
                        // Checked again because the executor may have been shut down while the
                        // request was in flight; in that case the response is dropped.
                        executor.submit(() -> saveResponse(response));
                    }
                }

                private void saveResponse(final String response) {
                    try {
                        database.saveApiResponse(response);
                    } catch (final JSONException je) {
                        // A malformed response is only logged and nothing is saved.
                        AbxLog.d("inserApiResponse2Table jsonerror : " + je, true);
                    }
                }

                @Override
                public void onFailure(final int responseCode) {
                    AbxLog.d("Terminated inAppMessageApiConnection", true);
                    AbxLog.d("inAppMessageApiConnection " + "connectFail !! ", true);
                }
            };
            final ApiConnection apiConnection = new ApiConnection(apiCallback);

            // Bundles storage, context and advertising ID info, whose fields CommonModelBuilder
            // reads back out.
            final ComponentHolder holder = new ComponentHolder(this.storage, this.context, advertisingIdInfo);
            final CommonModelBuilder modelBuilder = new CommonModelBuilder(holder.storage, holder.context, holder.component);
            final RequestModel requestModel = new InAppMessageRequest(
                    modelBuilder.buildModel(),
                    holder.storage.getString(StorageKeys.STRING_IN_APP_MESSAGE_CHECKSUM, ""));

            AbxLog.d("inAppMessageRequest: " + requestModel.toJson().toString(4), true);
            AbxLog.d("inAppMessageRequest: " + requestModel.getUrl(), true);

            final ApiRequest apiRequest = new ApiRequest(this.storage, this.context)
                    .withModel(requestModel);

            // Checked only after the model is built, so a shut-down executor discards a request
            // that was already prepared.
            if (this.executor == null || this.executor.isShutdown()) {
                AbxLog.d("inAppMessageExecutorService is null or shutdowned", true);
                return;
            }
            this.executor.submit(() -> executeRequest(apiConnection, apiRequest));
        } catch (JSONException e) {
            AbxLog.e("inAppMessageApiConnection " + "Request Error: " + e.getMessage(), true);
        }
    }

    private static void executeRequest(final ApiConnection connection, final ApiRequest request) {
        connection.execute(request);
    }

    /**
     * Sends a DELETE action model with executeSync. Local data is cleared on both outcomes, with
     * isServerSync recording whether the server accepted the request. An exception is only logged,
     * and that path does not call callback.
     */
    @Override
    public final void deleteUserData(final String appKey, final Callback<Void> callback) {
        try {
            ApiConnection.ApiCallback apiCallback = new ApiConnection.ApiCallback() {
                @Override
                public void onSuccess(final String response, final int responseCode) {
                    AbxLog.d("Delete User Data API connect success!!", true);
                    clearUserData(true);

                    callback.onSuccess(null);
                }

                @Override
                public void onFailure(final int responseCode) {
                    AbxLog.w("Delete User Data API connect failed!! responseCode : " + responseCode, true);
                    // clear user data anyway, marking the server sync as failed
                    clearUserData(false);

                    callback.onFailure(null);
                }
            };

            final ApiConnection apiConnection = new ApiConnection(apiCallback);
            // Built with the caller's appKey, not the stored one.
            DeleteRestartModelProvider modelBuilder = new DeleteRestartModelProvider(this.components, appKey, ApiAction.ActionType.DELETE);
            final RequestModel requestModel = modelBuilder.buildInitializeModel();

            final ApiRequest apiRequest = new ApiRequest(this.storage, this.context)
                    .withModel(requestModel);

            apiConnection.executeSync(apiRequest);
        } catch (Exception e) {
            AbxLog.e("Delete API Request Error: " + e.getMessage(), true);
        }
    }

    /**
     * Wipes local SDK state but keeps the app key and secret key. It drops the in-app message
     * tables and image files, stops both executors, clears the activity, the storage caches and
     * the preferences, unregisters the network callback, then marks the SDK stopped and stores the
     * server-sync flag. When the status is already DELETE_SYNC_FAILED and this is another failure,
     * it returns before touching anything; a success in that state still runs the full wipe.
     */
    public void clearUserData(final boolean isServerSync) {
        // a repeated failure after an earlier failed delete sync changes nothing
        if (DeeplinkUtils.getSdkStatus(this.storage) == SdkStatus.DELETE_SYNC_FAILED) {
            if (!isServerSync) {
                AbxLog.e("Delete API failed again!", true);
                return;
            }
        }

        // get appkey and secret key
        final String appKey = this.storage.getString(StorageKeys.STRING_APPKEY, null);
        // Both keys are read before the preferences are cleared so they can be written back at the
        // end.
        final String secretKey = this.storage.getString(StorageKeys.STRING_SECRETKEY, null);

        // clear InAppMessage DB
        // The DAO executor is stopped first so no queued task touches the tables while they are
        // read and dropped.
        database.executor.shutdownNow();
        // Stays null if the query throws, for example when an earlier wipe already dropped the
        // Image table; this skips both the file deletion and the DROP statements.
        Queue<String> imagePaths = null;
        try {
            Cursor cursor = database.dbHelper.getReadableDatabase()
                    .query("Image", new String[]{"ImagePathString"}, null, null, null, null, null);
            final Queue<String> paths = new ConcurrentLinkedQueue<>();
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(cursor.getColumnIndex("ImagePathString")));
            }
            cursor.close();
            imagePaths = paths;
        } catch (Exception e) {
            AbxLog.d("InAppMessage DB is already deleted", true);
        }
        if (imagePaths != null) {
            while (!imagePaths.isEmpty()) {
                // Deletes each stored image file before the table that lists the paths is dropped.
                InAppMessageDao.deleteBitmapFromStorage(database.context, imagePaths.poll());
            }
            final SQLiteDatabase db = database.dbHelper.getWritableDatabase();
            // IF EXISTS makes each drop harmless when the table is already gone.
            db.execSQL("DROP TABLE IF EXISTS InAppMessage");
            db.execSQL("DROP TABLE IF EXISTS Triggers");
            db.execSQL("DROP TABLE IF EXISTS AvailableTime");
            db.execSQL("DROP TABLE IF EXISTS CurrentFrequency");
            db.execSQL("DROP TABLE IF EXISTS Image");
            AbxLog.d("InAppMessage Database is deleted", true);
        }

        // clear executor Service
        if (this.executor != null) {
            // shutdownNow also drops queued activity and trigger tasks; onRestartResult creates a
            // replacement executor.
            this.executor.shutdownNow();
        }

        // clear current activity
        this.currentActivity = null;

        // clean up SDK storage
        this.storage.cache = new ConcurrentHashMap<>();
        // Both caches are swapped for new empty maps rather than cleared in place, so the saves
        // below start from empty caches.
        this.storage.tempCache = new HashMap<>();
        this.storage.preferences.clear();

        // clear network callback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The service is fetched again, so this works even if registerWifiCallback never ran;
            // with no stored callback nothing is unregistered.
            this.connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (this.networkCallback != null) {
                this.connectivityManager.unregisterNetworkCallback(this.networkCallback);
            }
        }

        // set BooleanSdkStopped true
        this.storage.save(new EventMessage(StorageKeys.BOOLEAN_IS_SDK_STOPPED, Boolean.TRUE, 5, getClass().getName(), true));

        // set BooleanSdkStopped ServerSync
        this.storage.save(new EventMessage(StorageKeys.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, isServerSync, 5, getClass().getName(), true));

        // set AppKey
        this.storage.save(new EventMessage(StorageKeys.STRING_APPKEY, appKey, 5, getClass().getName(), true));

        // set Secret Key
        this.storage.save(new EventMessage(StorageKeys.STRING_SECRETKEY, secretKey, 5, getClass().getName(), true));

        // commit
        this.storage.commit();
    }

    /**
     * Chooses the request by SDK status. ACTIVE sends a RESTART initialize model,
     * INIT_RESTART_FAILED sends an INITIALIZE restart model, and any other status sends an
     * INITIALIZE initialize model. Both outcomes call onRestartResult with the success flag, and
     * exceptions are only logged.
     */
    @Override
    public void restartSdk(final String appKey, final Callback<Void> callback) {
        ApiConnection.ApiCallback apiCallback = new ApiConnection.ApiCallback() {
            @Override
            public void onSuccess(final String response, final int responseCode) {
                AbxLog.d("Restart SDK API connect success!!", true);
                onRestartResult(true);

                callback.onSuccess(null);
            }

            @Override
            public void onFailure(final int responseCode) {
                AbxLog.w("Restart SDK API connect failed!! responseCode : " + responseCode, true);
                // restart anyway, marking the server sync as failed
                onRestartResult(false);

                callback.onFailure(null);
            }
        };

        final ApiConnection apiConnection = new ApiConnection(apiCallback);
        try {
            RequestModel requestModel;
            final ApiRequest apiRequest = new ApiRequest(this.storage, this.context);
            // The status is read again below only when it is not ACTIVE, to tell the
            // failed-restart case apart from the rest.
            if (DeeplinkUtils.getSdkStatus(this.storage) == SdkStatus.ACTIVE) {
                DeleteRestartModelProvider restartModelBuilder = new DeleteRestartModelProvider(this.components, appKey, ApiAction.ActionType.RESTART);
                requestModel = restartModelBuilder.buildInitializeModel();
            } else {
                DeleteRestartModelProvider initializeModelBuilder = new DeleteRestartModelProvider(this.components, appKey, ApiAction.ActionType.INITIALIZE);
                if (DeeplinkUtils.getSdkStatus(this.storage) == SdkStatus.INIT_RESTART_FAILED) {
                    requestModel = initializeModelBuilder.buildRestartModel();
                } else {
                    requestModel = initializeModelBuilder.buildInitializeModel();
                }
            }

            apiConnection.executeSync(apiRequest.withModel(requestModel));

        } catch (Exception e) {
            AbxLog.e("Restart API Request Error: " + e.getMessage(), true);
        }
    }

    /**
     * On success it clears the stored restart datetime, and when the status is not ACTIVE it
     * recreates the DAO executor, the five message tables and this class's executor that
     * clearUserData removed. It then marks the SDK not stopped and stores the inverse of
     * isServerSync as the stopped-server-sync flag. A repeated failure while INIT_RESTART_FAILED
     * returns without changes.
     */
    public void onRestartResult(final boolean isServerSync) {
        // a repeated failure after an earlier failed restart sync changes nothing
        if (DeeplinkUtils.getSdkStatus(this.storage) == SdkStatus.INIT_RESTART_FAILED) {
            if (!isServerSync) {
                AbxLog.e("Initialize restart failed again!", true);
                return;
            }
        }
        if (isServerSync) {
            // if Server Sync is success, make DB accessible & clear restart request time
            this.storage.save(new EventMessage(StorageKeys.STRING_INIT_RESTART_EVENT_DATETIME, null, 5, getClass().getName(), true));
            // An SDK that is already ACTIVE keeps its existing tables and executors.
            if (DeeplinkUtils.getSdkStatus(this.storage) != SdkStatus.ACTIVE) {
                database.executor = Executors.newSingleThreadExecutor();
                final SQLiteDatabase db = database.dbHelper.getWritableDatabase();
                // The table names match the five that clearUserData drops; IF NOT EXISTS leaves
                // any surviving table and its rows unchanged.
                db.execSQL("CREATE TABLE IF NOT EXISTS InAppMessage (CampaignId TEXT UNIQUE,PortraitAvailable INT,LandscapeAvailable INT,ExternalAttr TEXT,TimezoneOffset INT,TimezoneType TEXT,Type TEXT,Layout TEXT,html TEXT,BgStyleBgColor TEXT,BgStyleOverlayColor TEXT,ContentsText TEXT,ContentsButtons TEXT,DefaultCloseButtonColor TEXT,DefaultCloseButtonBgColor TEXT,StickyBannerOption TEXT,FrequencyCapPerSession INT,FrequencyCapPerUser INT,FrequencyCapForPeriodInMinutes INT,FrequencyCapForPeriodPerPeriod INT,StartDateTime INT,EndDateTime INT,LastUpdatedTime INT,UnavailableDay TEXT,UnavailableTime INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Triggers (CampaignId TEXT,Type TEXT,EventName TEXT, Priority INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS AvailableTime (CampaignId TEXT,Day TEXT,StartMin INT,EndMin INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS CurrentFrequency (CampaignId TEXT UNIQUE,CurrentFrequencyCapPerSession INT,CurrentFrequencyCapPerUser INT, FrequencyLastGroupStartTime INT, FrequencyLastGroupCount INT)");
                db.execSQL("CREATE TABLE IF NOT EXISTS Image (CampaignId TEXT,Orientation TEXT,Url TEXT,ImagePathString TEXT,ClickAction TEXT,IsFirstShow INT)");
                AbxLog.d("InAppMessage Database is created", true);
                // initialize executor
                this.executor = Executors.newSingleThreadExecutor();
            }
        }

        // set BooleanSdkStopped false
        this.storage.save(new EventMessage(StorageKeys.BOOLEAN_IS_SDK_STOPPED, Boolean.FALSE, 5, getClass().getName(), true));

        // set BooleanSdkStopped ServerSync
        this.storage.save(new EventMessage(StorageKeys.BOOLEAN_IS_SDK_STOPPED_SERVER_SYNC, !isServerSync, 5, getClass().getName(), true));

        // commit
        this.storage.commit();
    }

    /**
     * Supplied where DeeplinkUtils.isGdprForgetMe expects an action, so requestAppConfig acts only
     * on the boolean result.
     */
    private static void noOp() {}
}
