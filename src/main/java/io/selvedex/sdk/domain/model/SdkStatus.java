package io.selvedex.sdk.domain.model;

/**
 * Where the SDK stands after delete and restart requests.
 */
public enum SdkStatus {
    /**
     * The running state; the others follow delete or restart requests.
     */
    ACTIVE,
    /** Restarted, but the server has not confirmed it. */
    INIT_RESTART_FAILED,
    /** Stopped, but the server has not confirmed the delete. */
    DELETE_SYNC_FAILED,
    /** Stopped after a delete the server confirmed. */
    STOPPED
}
