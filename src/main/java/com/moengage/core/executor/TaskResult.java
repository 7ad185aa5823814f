package com.moengage.core.executor;

/**
 * The outcome of an {@link SDKTask}; not a success until the task says so.
 */
public class TaskResult {
    /**
     * False by default, so a task that never sets it reports failure.
     */
    private boolean isSuccess;

    public void setIsSuccess(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
