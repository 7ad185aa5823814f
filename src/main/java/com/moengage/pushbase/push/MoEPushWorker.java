/*
 * A Service that queues each start intent's action and extras as a MoEPushWorkerTask on the SDK
 * task processor. It then returns without keeping the service sticky.
 */
package com.moengage.pushbase.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.moengage.core.executor.TaskProcessor;
import com.moengage.pushbase.push.task.MoEPushWorkerTask;

/**
 * Runs push work, named by the intent's action, off the main thread.
 */
public class MoEPushWorker extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may pass a null intent; in that case nothing is queued.
        if (intent != null) {
            TaskProcessor.getInstance()
                    .addTask(new MoEPushWorkerTask(this, intent.getAction(), intent.getExtras()));
        }
        // After killing the process, the system does not recreate the service unless new start
        // intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
