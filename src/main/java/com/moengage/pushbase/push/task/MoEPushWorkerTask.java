/*
 * Runs a push worker job named by workerTaskType as an SDK task. The one handled type,
 * SHOW_NOTIFICATION, passes the extras bundle to MoEPushHelper.handlePushPayload.
 */
package com.moengage.pushbase.push.task;

import android.content.Context;
import android.os.Bundle;

import com.moengage.core.Logger;
import com.moengage.core.MoEUtils;
import com.moengage.core.executor.SDKTask;
import com.moengage.core.executor.TaskResult;
import com.moengage.pushbase.MoEPushHelper;

/**
 * @hide
 */
public class MoEPushWorkerTask extends SDKTask {
    private static final String TAG = "PushBase_4.3.01_MoEPushWorkerTask";
    private String workerTaskType;
    private Bundle extras;

    public MoEPushWorkerTask(Context context, String workerTaskType, Bundle extras) {
        super(context);
        this.workerTaskType = workerTaskType;
        this.extras = extras;
    }

    @Override
    public TaskResult execute() {
        try {
            Logger.v(TAG + " execute() : Executing task.");
            // An empty type returns without marking success.
            if (MoEUtils.isEmptyString(workerTaskType)) {
                return taskResult;
            }
            Logger.v("MoEPushWorkerTask: executing " + workerTaskType);
            switch (workerTaskType) {
                case "SHOW_NOTIFICATION":
                    MoEPushHelper.getInstance().handlePushPayload(context, extras);
                    break;
            }
            // Any non-empty type is marked successful, even one the switch does not handle. An
            // exception from the handler is logged and leaves success unset.
            taskResult.setIsSuccess(true);
            Logger.v(TAG + " execute() : Completed Task.");
        } catch (Exception e) {
            Logger.e(TAG + " execute() : ", e);
        }

        return taskResult;
    }

    @Override
    public String getTaskTag() {
        return "MOE_PUSH_WORKER_TASK";
    }

    @Override
    public boolean isSynchronous() {
        return false;
    }
}
