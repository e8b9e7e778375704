package com.xiaomi.smarthome.core.server.internal.apiparser;

import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.CoreAsyncCallback;
import com.xiaomi.smarthome.core.server.internal.CoreError;
import com.xiaomi.smarthome.frame.JsonParser;

import org.json.JSONObject;

/**
 * Same rules as frame.SmartHomeApiParser, with CoreError: code 0 gives the parser's value of the
 * "result" object (or of the whole reply when "result" is no object), another code gives
 * CoreError(code, message), a reply that cannot be parsed gives CoreError(-1, reason).
 */
public class CoreSmartHomeApiParser {

    private static final CoreSmartHomeApiParser sInstance = new CoreSmartHomeApiParser();

    public static CoreSmartHomeApiParser getInstance() {
        return sInstance;
    }

    public <T> void parse(NetResult netResult, JsonParser<T> parser, CoreAsyncCallback<T, CoreError> callback) {
        if (callback == null) {
            return;
        }
        if (netResult == null || netResult.mResponse == null) {
            callback.sendFailureMessage(new CoreError(-1, "empty response"));
            return;
        }
        T value;
        try {
            JSONObject response = new JSONObject(netResult.mResponse);
            int code = response.optInt("code", -1);
            if (code != 0) {
                callback.sendFailureMessage(new CoreError(code, response.optString("message")));
                return;
            }
            JSONObject result = response.optJSONObject("result");
            value = parser == null ? null : parser.parse(result != null ? result : response);
        } catch (Exception e) {
            callback.sendFailureMessage(new CoreError(-1, "parse error: " + e));
            return;
        }
        callback.sendSuccessMessage(value);
    }
}
