/*
 * Contract for turning a JSON object into a typed value.
 */
package com.smarthome.core.network;

import org.json.JSONException;
import org.json.JSONObject;

public interface ConfigJsonParser<T> {

    T parse(JSONObject jsonObject) throws JSONException;

}
