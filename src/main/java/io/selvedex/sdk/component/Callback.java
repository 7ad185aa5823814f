package io.selvedex.sdk.component;

/**
 * The result of an asynchronous SDK call.
 */
public interface Callback<T> {
    void onSuccess(T result);

    /**
     * Failure carries the same type as success, so a result can arrive on either path.
     */
    void onFailure(T result);
}
