package com.moengage.core.executor;

import android.content.Context;

/**
 * One unit of SDK work, run by {@link TaskProcessor}.
 */
public abstract class SDKTask {
    protected Context context;
    protected TaskResult taskResult;

    protected SDKTask(Context context) {
        this.context = context;
        // Each task starts with its own TaskResult.
        this.taskResult = new TaskResult();
    }

    /**
     * Must not return null: TaskProcessor calls isSuccess on the result.
     */
    public abstract TaskResult execute();

    public abstract String getTaskTag();

    /**
     * False: the task runs off the caller's thread.
     */
    public abstract boolean isSynchronous();
}
