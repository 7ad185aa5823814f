/*
 * Logs a notification click as a task: it reads the push payload from the click intent's extras
 * and ignores anything without a campaign id. It then reports the campaign's traffic source to
 * analytics and records the click itself. The shared taskResult is always returned, and it is
 * marked successful only when every step completes without an exception.
 */
package com.moengage.pushbase.push.task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.core.executor.SDKTask;
import com.moengage.core.executor.TaskResult;
import com.moengage.core.internal.analytics.AnalyticsHelper;
import com.moengage.pushbase.PushSourceProcessor;
import com.moengage.pushbase.push.MoEngageNotificationUtils;

public class LogNotificationClickTask extends SDKTask {
    private static final String TAG = "PushBase_4.3.01_LogNotificationClickTask";
    private Intent intent;

    public LogNotificationClickTask(Context context, Intent intent) {
        super(context);
        this.intent = intent;
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.v(TAG + " execute() : Started Execution.");
            // A null intent, missing extras or an empty gcm_campaign_id each ends the task early
            // with success left unset.
            if (intent == null) {
                return taskResult;
            }

            Bundle pushPayload = intent.getExtras();
            if (pushPayload == null) {
                return taskResult;
            }

            /* Check for campaign id as here we need to log analytics for a MoEngage notification only.
             * If this stream gets any other push payload, ignore it.
             */
            if (MoEUtils.isEmptyString(pushPayload.getString("gcm_campaign_id", ""))) {
                return taskResult;
            }

            // The traffic source for the campaign is worked out from the payload and passed to
            // analytics along with the click.
            PushSourceProcessor sourceProcessor = new PushSourceProcessor(pushPayload);

            //auto track source for this click action.
            AnalyticsHelper.getInstance(context).onNotificationClicked(context,
                    sourceProcessor.getTrafficSourceForCampaign());

            MoEngageNotificationUtils.logNotificationClick(context, intent);
            taskResult.setIsSuccess(true);
            Logger.v(TAG + " execute() : Completed Execution.");
        } catch (Exception e) {
            Logger.e(TAG + " execute() : Exception ", e);
        }

        return taskResult;
    }

    @Override
    public String getTaskTag() {
        return "LOG_NOTIFICATION_CLICK";
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }
}
