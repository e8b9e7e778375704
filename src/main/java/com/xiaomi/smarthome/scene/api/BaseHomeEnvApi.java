/*
 * Fetches environment data for one home from the cloud and hands the raw response JSON to the
 * caller. The home and owner ids are packed into a JSON body and sent as a single "data" query
 * parameter in a POST through the SmartHomeRc4Api singleton. Cached and fresh responses both go
 * through SmartHomeApiParser with a parser that returns the JSON as is. Failures become an Error
 * for the callback.
 */
package com.xiaomi.smarthome.scene.api;

import android.text.TextUtils;

import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api;
import com.xiaomi.smarthome.frame.AsyncCallback;
import com.xiaomi.smarthome.frame.AsyncHandle;
import com.xiaomi.smarthome.frame.Error;
import com.xiaomi.smarthome.frame.JsonParser;
import com.xiaomi.smarthome.frame.SmartHomeApiParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseHomeEnvApi {
    /**
     * Returns null and sends nothing when homeId is null or empty. Otherwise it returns a handle
     * wrapping the pending request.
     */
    public static AsyncHandle getTopWidgetEnvInfo(String homeId, long ownerId, final AsyncCallback<JSONObject, Error> asyncCallback) {
        if (TextUtils.isEmpty(homeId)) {
            return null;
        }
        JSONObject json = new JSONObject();
        try {
            // homeId is parsed so the body carries a number, so "123" is sent as 123. A
            // non-numeric homeId throws NumberFormatException, which the JSONException catch does
            // not handle, so it reaches the caller before any request is made.
            json.put("home_id", Long.parseLong(homeId));
            json.put("owner_id", ownerId);
        } catch (JSONException unused) {
        }
        List<KeyValuePair> params = new ArrayList<>();
        // The whole body travels as one query value, for example
        // data={"home_id":123,"owner_id":7}.
        params.add(new KeyValuePair("data", json.toString()));
        NetRequest request = new NetRequest.Builder().method("POST").path("/smh/get_home_env_data").addQueries(params).build();
        return new AsyncHandle(SmartHomeRc4Api.getInstance().sendRequest(request, new NetCallback<NetResult, NetError>() {
            // Passes the response JSON through unchanged
            final JsonParser<JSONObject> jsonParser = new JsonParser<JSONObject>() {

                public JSONObject parse(JSONObject result) throws JSONException {
                    return result;
                }
            };

            // Cached and fresh results take the same parse path, so asyncCallback receives both in
            // the same form and cannot tell them apart.
            public void onCache(NetResult netResult) {
                SmartHomeApiParser.getInstance().parse(netResult, this.jsonParser, asyncCallback);
            }

            public void onSuccess(NetResult netResult) {
                SmartHomeApiParser.getInstance().parse(netResult, this.jsonParser, asyncCallback);
            }

            // A null netError becomes code -1 with a fixed message. Otherwise the code, detail and
            // extra message are copied into the Error.
            public void onFailure(NetError netError) {
                AsyncCallback callback = asyncCallback;
                if (callback != null) {
                    callback.sendFailureMessage(netError == null
                            ? new Error(-1, "getTopWidgetEnvInfo error")
                            : new Error(netError.getCode(), netError.getDetail(), netError.getmExtraMsg()));
                }
            }
        }));
    }
}
