package com.xiaomi.smarthome.frame;

import com.xiaomi.smarthome.core.entity.net.NetResult;

import org.json.JSONObject;

/**
 * Reads a cloud reply {code, message, result} (NetResult.mResponse) and answers the callback
 * through its sendXxxMessage methods: code 0 gives the parser's value (null without a parser),
 * any other code gives Error(code, message). The parser gets the "result" object, or the whole
 * reply when "result" is not an object (e.g. an array). A reply that is no JSON, or that the
 * parser rejects, gives Error(-1, reason).
 */
public class SmartHomeApiParser {

    private static final SmartHomeApiParser sInstance = new SmartHomeApiParser();

    public static SmartHomeApiParser getInstance() {
        return sInstance;
    }

    public <T> void parse(NetResult netResult, JsonParser<T> parser, AsyncCallback<T, Error> callback) {
        if (callback == null) {
            return;
        }
        if (netResult == null || netResult.mResponse == null) {
            callback.sendFailureMessage(new Error(-1, "empty response"));
            return;
        }
        T value;
        try {
            JSONObject response = new JSONObject(netResult.mResponse);
            int code = response.optInt("code", -1);
            if (code != 0) {
                callback.sendFailureMessage(new Error(code, response.optString("message")));
                return;
            }
            JSONObject result = response.optJSONObject("result");
            value = parser == null ? null : parser.parse(result != null ? result : response);
        } catch (Exception e) {
            callback.sendFailureMessage(new Error(-1, "parse error: " + e));
            return;
        }
        callback.sendSuccessMessage(value);
    }
}
