package io.selvedex.sdk.domain.model;

/**
 * A request body that knows where it is sent.
 */
public interface RequestModel extends JsonModel {
    /**
     * The endpoint this body is sent to; every shown model takes it from ApiUrls.
     */
    String getUrl();
}
