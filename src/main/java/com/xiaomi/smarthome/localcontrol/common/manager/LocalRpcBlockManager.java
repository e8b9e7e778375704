/*
 * Sends set-property and action RPCs to devices through the central gateway and reports their
 * outcomes. controlDevice checks the local-control list when the manager requires it, checks the
 * connection, wraps the parameters, records an execution stat and sends appMsg/rpcReq.
 * parseRpcResponse reads the reply in the shape that matches the type, answers the callback and
 * records stats. Each stat either goes to the manager's stat reporter, when the source is 2 and a
 * reporter exists, or is broadcast inside the app's package with type 1, 2 or 3. Failure codes are
 * -1 before sending and -3 to -6 after the reply.
 */
package com.xiaomi.smarthome.localcontrol.common.manager;

import android.content.Intent;
import android.os.RemoteException;

import com.xiaomi.miot.centralclientsdk.CentralClient;
import com.xiaomi.miot.centralclientsdk.CentralClientPhone;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.common.CentralMqttManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalRpcBlockManager {

    private static final String TAG = "Central-Rpc";

    /**
     * Any type other than RPC_TYPE_SET_PROP is sent with method "action", but parseRpcResponse
     * answers anything except these two constants with -5.
     */
    public static final int RPC_TYPE_SET_PROP = 1;
    public static final int RPC_TYPE_ACTION = 2;


    public LocalRpcBlockManager() {

    }

    /**
     * objParams is changed in place by adding a "method" key. A null objParams throws inside the
     * try and yields onFailure(-1).
     */
    public void controlDevice(JSONObject objParams, int type, final String did, final ILCCallback callback, final int souce) {

        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "controlDevice : type = " + type + "  did=" + did
                + "  source=" + souce + "  params=" + objParams);

        // The list check applies only when the manager's condition flag is set; otherwise any did
        // is sent.
        if (CentralMqttManager.getInstance().getCheckControledCondition()) {
            if (!CentralMqttManager.getInstance().isDeviceCanUseLocalControl(did)) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "not in list ");
                if (callback != null) {
                    try {
                        callback.onFailure(-1, "");
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                return;
            }
        }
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
            // Taken before the request is built, so the logged cost includes building and sending.
            final long startTime = System.currentTimeMillis();

            final JSONObject jb = new JSONObject();
            jb.put("type", "iot");

            objParams.put("method", (type == RPC_TYPE_SET_PROP) ? "set_properties" : "action");

            // Wire shape:
            // {"type":"iot","params":{"did":...,"RPC":{...objParams,"method":"set_properties"}}}.
            jb.put("params", new JSONObject()
                            .put("did", did)
                            .put("RPC", objParams)
            );
            // The execution stat is recorded before sending, so it is kept even when callAPI
            // throws.
            reportExcute(did, souce);
            CentralClientPhone.callAPI("appMsg/rpcReq", jb.toString(), new CentralClient.CallAPICallbacks() {
                @Override
                public void onReply(String response, Object extra) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "rpc onReply: " + response + "   " + extra);

                    // jb.toString() is the request text that failure reports include.
                    parseRpcResponse(did, startTime, type, souce, jb.toString(), response, callback);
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

    public void parseRpcResponse(String did, long startTime, int type, int souce
            , String netReq, String response, ILCCallback callback) {

        // With no callback, the reply produces no timing log, no callback and no stats.
        if (callback == null) {
            return;
        }

        try {
            final String res = response;
            JSONObject jb = new JSONObject(res);
            long costTime = 0;

            if (startTime > 0) {
                final long endTime = System.currentTimeMillis();
                costTime = endTime - startTime;
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT:time = " + costTime);
            }
            if (type == RPC_TYPE_SET_PROP) {
                JSONArray array = jb.optJSONArray("result");
                // Only the first result element is used; a non-object element makes the cast
                // throw, which ends in -6.
                JSONObject obji = (array != null && array.length() > 0) ? (JSONObject) array.get(0) : null;

                // A missing code counts as 0. Example: result [{"code":-2}] gives errorCode -2, so
                // the failure is reported here and reportFail turns false.
                int errorCode = obji != null ? obji.optInt("code") : 0;
                boolean reportFail = true;

                if (errorCode < 0) {
                    reportLocalControlFailed(souce, netReq, response);
                    reportFail = false;
                }

                // onSuccess is called whenever the array is non-empty, even with a negative code;
                // the failure path runs only for a missing or empty array.
                if (array != null && array.length() > 0) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT: 本地控制成功：" + response);
                    callback.onSuccess(obji.toString());
                } else {
                    callback.onFailure(-3, "");
                    rpcFailedResponse(souce, netReq, response, reportFail);
                }
                // Runs for every set-property reply, whether the callback got success or failure,
                // and sends the code and cost as a type 3 stat.
                rpcSuccessResponse(did, souce, response, errorCode, costTime);
            } else if (type == RPC_TYPE_ACTION) {
                // For actions, "result" is a single object rather than an array.
                JSONObject objis = jb.optJSONObject("result");
                int errorCode = objis != null ? objis.optInt("code") : 0;

                boolean reportFail = true;

                if (errorCode < 0) {
                    reportLocalControlFailed(souce, netReq, response);
                    reportFail = false;
                }

                if (objis != null) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT:本地控制成功 action: " + response);
                    callback.onSuccess(objis.toString());
                } else {
                    callback.onFailure(-4, "");
                    rpcFailedResponse(souce, netReq, response, reportFail);
                }
                rpcSuccessResponse(did, souce, response, errorCode, costTime);
            } else {
                // Unknown type: the callback gets -5 and the failure is always reported.
                callback.onFailure(-5, "");
                rpcFailedResponse(souce, netReq, response, true);
            }
        } catch (Exception e) {
            // Non-JSON replies and thrown errors end here; onFailure is guarded so its own
            // exception cannot skip the report.
            try {
                callback.onFailure(-6, "");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            rpcFailedResponse(souce, netReq, response, true);
            e.printStackTrace();
        }
    }

    private void rpcSuccessResponse(String did, int souce, String response, int errorCode, long costTime) {
        // 统计所需上报内容
        try {
            JSONObject obj = new JSONObject()
                    .put("did", did)
                    .put("cost_time", costTime)
                    .put("error_code", errorCode)
                    .put("device_type", CentralMqttManager.getInstance().getDeviceType())
                    .put("source", souce)
                    .put("response", response);

            // With source 2 and a stat reporter, the record goes to reportStat(3, ...); in every
            // other case it is broadcast inside the app's package with type 3 and the JSON as the
            // value.
            if (souce == 2 && CentralMqttManager.getInstance().getStatReport() != null) {
                CentralMqttManager.getInstance().getStatReport().reportStat(3, obj);
            } else {
                Intent intent = new Intent("com.xiaomi.smarthome.localcontrol.rpc_result");
                intent.setPackage(CentralMqttManager.getInstance().getContext().getPackageName());
                intent.putExtra("type", 3);
                intent.putExtra("value", obj.toString());
                CentralMqttManager.getInstance().getContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rpcFailedResponse(int souce, String netReq, String response, boolean report) {
        // Every failure path triggers a device-list refresh; report is false when
        // reportLocalControlFailed has already run for this reply.
        CentralMqttManager.getInstance().excuteGetDeviceList();
        if (report) {
            reportLocalControlFailed(souce, netReq, response);
        }
    }

    private void reportExcute(String did, int souce) {
        // 统计所需上报内容
        try {
            // Type 1 stat, routed the same way as in rpcSuccessResponse.
            JSONObject obj = new JSONObject()
                    .put("did", did)
                    .put("time", System.currentTimeMillis())
                    .put("source", souce)
                    .put("device_type", CentralMqttManager.getInstance().getDeviceType());

            if (souce == 2 && CentralMqttManager.getInstance().getStatReport() != null) {
                CentralMqttManager.getInstance().getStatReport().reportStat(1, obj);
            } else {
                Intent intent = new Intent("com.xiaomi.smarthome.localcontrol.rpc_result");
                intent.setPackage(CentralMqttManager.getInstance().getContext().getPackageName());
                intent.putExtra("type", 1);
                intent.putExtra("value", obj.toString());
                CentralMqttManager.getInstance().getContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 上报本地控制失败
    private void reportLocalControlFailed(int souce, String netReq, String response) {
        try {
            // Type 2 stat carrying the full request and response text.
            JSONObject obj = new JSONObject()
                    .put("time", System.currentTimeMillis())
                    .put("request", netReq)
                    .put("response", response)
                    .put("source", souce)
                    .put("device_type", CentralMqttManager.getInstance().getDeviceType());

            if (souce == 2 && CentralMqttManager.getInstance().getStatReport() != null) {
                CentralMqttManager.getInstance().getStatReport().reportStat(2, obj);
            } else {
                Intent intent = new Intent("com.xiaomi.smarthome.localcontrol.rpc_result");
                intent.setPackage(CentralMqttManager.getInstance().getContext().getPackageName());
                intent.putExtra("type", 2);
                intent.putExtra("value", obj.toString());
                CentralMqttManager.getInstance().getContext().sendBroadcast(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
