/*
 * Callback for a local RPC reply delivered as a JSON string; the nested base class parses the
 * reply and routes it to onSuccess or onFail.
 */
package com.xiaomi.miio;

import android.util.Log;

import org.json.JSONObject;

public interface MiioLocalRpcResponse {

    void onResponse(String response);

    abstract class MiioLocalRpcResponseSimple implements MiioLocalRpcResponse {
        @Override
        public void onResponse(String response) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                // A missing code reads as -1 and counts as a failure; onFail then gets the raw
                // reply text.
                int code = jsonObject.optInt("code", -1);
                if (code == 0) {
                    onSuccess(jsonObject.optJSONObject("result"));
                } else {
                    onFail(code, response, null);
                }
            } catch (Throwable e) {
                // Catches bad JSON and anything onSuccess throws, then reports Integer.MIN_VALUE,
                // a null message and the throwable.
                Log.e("fatal", "MiioLocalRpcResponseSimple.onResponse", e);
                onFail(Integer.MIN_VALUE, null, e);
            }
        }

        public abstract void onSuccess(JSONObject result);

        public abstract void onFail(int code, String message, Throwable e);
    }
}
