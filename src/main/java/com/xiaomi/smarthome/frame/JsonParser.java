package com.xiaomi.smarthome.frame;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the JSON of a cloud reply into a T.
 */
public interface JsonParser<T> {

    T parse(JSONObject jsonObject) throws JSONException;
}
