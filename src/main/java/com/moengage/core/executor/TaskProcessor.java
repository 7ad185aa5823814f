package com.moengage.core.executor;

import com.moengage.core.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * Runs SDK tasks one at a time, in the order they are added; a synchronous task runs on the
 * caller's thread.
 */
public class TaskProcessor {
    private static final TaskProcessor INSTANCE = new TaskProcessor();
    /**
     * One thread, so asynchronous tasks never overlap and finish in the order added.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static TaskProcessor getInstance() {
        return INSTANCE;
    }

    public Future<TaskResult> addTask(SDKTask task) {
        // An exception from execute skips the log line and is rethrown from the future's get.
        FutureTask<TaskResult> run = new FutureTask<>(() -> {
            TaskResult result = task.execute();
            Logger.v("TaskProcessor " + task.getTaskTag() + " success: " + result.isSuccess());
            return result;
        });
        if (task.isSynchronous()) {
            // Runs on the caller's thread before returning, and may overlap a task on the
            // executor.
            run.run();
        } else {
            executor.execute(run);
        }
        // For a synchronous task the future is already done when returned.
        return run;
    }
}
