/*
 * Lets each model produce its own JSONObject, so containers can nest it by calling toJson().
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonModel {
    JSONObject toJson() throws JSONException;
}
