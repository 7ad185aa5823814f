package com.moengage.pushbase.push.task;

import android.content.Context;
import android.os.Bundle;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.core.executor.SDKTask;
import com.moengage.core.executor.TaskResult;
import com.moengage.pushbase.MoEPushHelper;
import com.moengage.pushbase.push.MoEngageNotificationUtils;
import com.moengage.pushbase.repository.PushDAO;

import java.util.Map;

/**
 * The class logs the impression event asynchronously.
 */
public class LogNotificationImpressionTask extends SDKTask {
    private static final String TAG = "PushBase_4.3.01_LogNotificationImpressionTask";
    private Map<String, String> payload;

    public LogNotificationImpressionTask(Context context, Map<String, String> payload) {
        super(context);
        this.payload = payload;
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.v(TAG + " execute() : Started Execution");
            if (payload == null) {
                return taskResult;
            }
            Bundle bundle = MoEUtils.convertMapToBundle(payload);
            if (bundle == null) {
                return taskResult;
            }

            // record when the message was received
            bundle.putLong("MOE_MSG_RECEIVED_TIME",
                    MoEUtils.currentMillis());

            String campaignId = bundle.getString("gcm_campaign_id", "");
            if (MoEUtils.isEmptyString(campaignId)) {
                return taskResult;
            }
            // If campaign has already logged the impression, lets not log it again.
            if (PushDAO.getInstance().doesCampaignExists(context, campaignId)) {
                Logger.v(TAG + " execute() : Impression has already been logged by this campaign. Will not log impression" +
                        " again.");

                return taskResult;
            }

            // Log the impression event
            MoEPushHelper.getInstance().getMessageListener().logCampaignImpression(context, bundle);

            //add the campaign id to the database so that it does not log impression again for the same campaign.
            PushDAO.getInstance().saveCampaignId(context, campaignId);

            //add payload to inbox if required.
            MoEngageNotificationUtils.addNotificationToInboxIfRequired(context, bundle);
            taskResult.setIsSuccess(true);
            Logger.v(TAG + " execute() : Completed execution.");
        } catch (Exception e) {
            Logger.e(TAG + " execute() : ", e);
        }

        return taskResult;
    }

    @Override
    public String getTaskTag() {
        return "LOG_NOTIFICATION_IMPRESSION";
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }
}
