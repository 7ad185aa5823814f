/*
 * Sends one batch of events to the server and reports the outcome through the caller's callback.
 * send checks connectivity and the GDPR forget-me flag, builds a common model from preferences,
 * context and advertising-id info, wraps it with the events into a request batch, and hands that
 * to an ApiConnection whose success and failure callbacks forward to the caller with the same
 * event list.
 */
package io.selvedex.sdk.component;

import android.content.Context;

import io.selvedex.sdk.request.CommonModelBuilder;
import io.selvedex.sdk.request.EventBatchBuilder;
import io.selvedex.sdk.core.module.AdvertisingIdInfo;
import io.selvedex.sdk.core.network.ApiConnection;
import io.selvedex.sdk.core.network.ApiRequest;
import io.selvedex.sdk.repository.EventDispatcher;
import io.selvedex.sdk.domain.model.EventList;
import io.selvedex.sdk.domain.model.JsonModel;
import io.selvedex.sdk.domain.model.RequestModel;
import io.selvedex.sdk.utils.DeeplinkUtils;

import java.util.Arrays;

import org.json.JSONException;

public final class EventSender implements IEventSender {
    private Context context;
    private EventDispatcher preferences;
    private AdvertisingIdInfo advertisingIdInfo;

    public EventSender(EventDispatcher preferences, Context context, AdvertisingIdInfo advertisingIdInfo) {
        this.preferences = preferences;
        this.context = context;
        this.advertisingIdInfo = advertisingIdInfo;
    }

    @Override
    public final void send(EventList eventList, final IEventSender.Callback callback) {
        // A null list or null events returns without calling the callback at all, so the caller
        // hears nothing for this batch.
        if (eventList == null || eventList.events == null) {
            AbxLog.d("Invalid eventPackage!", true);
            return;
        }
        //<editor-fold desc="Network Connection Check">
        if(!DeeplinkUtils.isNetworkConnected(context)) {
            AbxLog.e("Fail to sending event. You are not connected to the network.", true);
            callback.onFailure(eventList);
            return;
        }
        //</editor-fold>
        //<editor-fold desc="GdprForgetMe">
        if(DeeplinkUtils.isGdprForgetMe(preferences, () -> {})) {
            AbxLog.d("GdprForgetMe is true", true);
            callback.onFailure(eventList);
            return;
        }
        //</editor-fold>

        JsonModel commonModel = new CommonModelBuilder(preferences, context, advertisingIdInfo).buildModel();
        RequestModel batch = (RequestModel) new EventBatchBuilder(commonModel, eventList).buildBatch();
        ApiConnection connection = new ApiConnection(new ApiConnection.ApiCallback() {
            @Override
            public final void onSuccess(String response, int code) {
                // Any response reported to onSuccess counts as success. The status code is only
                // logged.
                callback.onSuccess(eventList);
                AbxLog.d("Sending event is complete. responseCode : " + code + ", responseString : " + response, true);
            }

            @Override
            public final void onFailure(int errorCode) {
                callback.onFailure(eventList);
                AbxLog.d("Sending event is failed. responseCode : " + errorCode, true);
            }
        });
        // toJson runs before execute, so a JSONException from it reports failure to the caller and
        // no request is sent.
        try {
            AbxLog.d(batch.toJson().toString(4), true);
            connection.execute(new ApiRequest(preferences, context).withModel(batch));
        } catch (JSONException e) {
            AbxLog.e("updateServer >> JSONException: " + e.toString(), true);
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            callback.onFailure(eventList);
        }

    }
}
