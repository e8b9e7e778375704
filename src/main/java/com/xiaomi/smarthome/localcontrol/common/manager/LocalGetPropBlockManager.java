/*
 * Reads one property of one device through the central gateway. getDeviceProperty builds an "iot"
 * request from did, siid and piid and sends it as appMsg/get. The raw reply goes to
 * parseGetPropResponse, which passes it unchanged to the callback.
 */
package com.xiaomi.smarthome.localcontrol.common.manager;

import android.os.RemoteException;

import com.xiaomi.miot.centralclientsdk.CentralClient;
import com.xiaomi.miot.centralclientsdk.CentralClientPhone;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.common.CentralMqttManager;

import org.json.JSONObject;

public class LocalGetPropBlockManager {
    private static final String TAG = "Central-get";

    /**
     * Fails at once with code -1 when the gateway is disconnected, or when building or sending
     * the request throws.
     */
    public void getDeviceProperty(String did, int siid, int piid, final ILCCallback callback) {
        if (!CentralMqttManager.getInstance().isCentralConnected()) {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "disconnect ");
            if (callback != null) {
                try {
                    callback.onFailure(-1, "");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }

        try {
            // Request shape: {"type":"iot","params":{"did":...,"siid":...,"piid":...}}.
            final JSONObject params = new JSONObject()
                    .put("did", did)
                    .put("siid", siid)
                    .put("piid", piid);

            JSONObject jb = new JSONObject();
            jb.put("type", "iot");
            jb.put("params", params);

            // params is kept final so the reply log shows which property was asked for.
            CentralClientPhone.callAPI("appMsg/get", jb.toString(), new CentralClient.CallAPICallbacks() {
                @Override
                public void onReply(String response, Object extra) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "prop get: " + params + "   res = " + response);
                    parseGetPropResponse(response, callback);
                }
            }, null, 5000);

        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                try {
                    callback.onFailure(-1, "");
                } catch (RemoteException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * The reply content is not checked, so an error reply from the gateway still arrives through
     * onSuccess. A null callback does nothing, and exceptions thrown by onSuccess are only logged.
     */
    public void parseGetPropResponse(String response, ILCCallback callback) {
        if (callback != null) {
            try {
                callback.onSuccess(response);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
