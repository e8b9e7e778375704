package com.xiaomi.smarthome.core.server.internal.apiparser;

import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.CoreAsyncCallback;
import com.xiaomi.smarthome.core.server.internal.CoreError;
import com.xiaomi.smarthome.frame.JsonParser;
import com.xiaomi.smarthome.frame.SmartHomeApiParser;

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
        try {
            callback.sendSuccessMessage(SmartHomeApiParser.read(netResult, parser));
        } catch (SmartHomeApiParser.Failure f) {
            callback.sendFailureMessage(new CoreError(f.code, f.getMessage()));
        }
    }
}
