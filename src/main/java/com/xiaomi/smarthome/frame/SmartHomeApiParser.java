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
        try {
            callback.sendSuccessMessage(read(netResult, parser));
        } catch (Failure f) {
            callback.sendFailureMessage(new Error(f.code, f.getMessage()));
        }
    }

    /** The rules above without the callback (core.server's CoreSmartHomeApiParser reads through it too). */
    public static <T> T read(NetResult netResult, JsonParser<T> parser) throws Failure {
        if (netResult == null || netResult.mResponse == null) {
            throw new Failure(-1, "empty response");
        }
        int code;
        String message;
        try {
            JSONObject response = new JSONObject(netResult.mResponse);
            code = response.optInt("code", -1);
            message = response.optString("message");
            if (code == 0) {
                JSONObject result = response.optJSONObject("result");
                return parser == null ? null : parser.parse(result != null ? result : response);
            }
        } catch (Exception e) {
            throw new Failure(-1, "parse error: " + e);
        }
        throw new Failure(code, message);
    }

    /** A reply that gives no value: its code and message. */
    public static final class Failure extends Exception {
        public final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
