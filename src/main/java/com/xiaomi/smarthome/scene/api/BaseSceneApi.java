/*
 * Starts scenes by sending JSON bodies, each packed into a single "data" query parameter, to cloud
 * scene endpoints. runSceneNew and runSpecScene first ask LocalControlCore whether the scene can
 * run locally. If it can, they run it locally and return null, and only a local failure sends the
 * matching remote request from inside the local callback. The other paths send straight to the
 * cloud, mostly through SmartHomeRc4Api with SmartHomeApiParser handling responses.
 * runGeoFenceSpecScene instead goes through SmartHomeRequestManager with explicit RC4 crypto. A
 * failure with no NetError reaches the callback as an Error with code -1 and a per-call message.
 */
package com.xiaomi.smarthome.scene.api;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.entity.net.Crypto;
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
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.common.LocalControlCore;
import com.xiaomi.smarthome.network.SmartHomeRequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseSceneApi {
    /**
     * Returns null whenever local control is attempted. A local success logs and reports an empty
     * result to asyncCallback. On local failure, the cloud handle is created inside the callback and is not
     * returned.
     */
    public static AsyncHandle runSceneNew(String sceneId, int sceneType, AsyncCallback<JSONObject, Error> asyncCallback) {
        // The log runs before the routing check, so every call is recorded with its sceneId
        // whichever path it takes.
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "Central", "runSceneNew : sceneId = " + sceneId);
        // The result of this check chooses the route. On the local route the outcome arrives later
        // through ILCCallback, so no handle exists to return at this point.
        if (LocalControlCore.getInstance().isAcitonLocalControled(sceneId)) {
            // Try local control first, fall back to the cloud on failure
            LocalControlCore.getInstance().excuteLocalAutomAction(sceneId, new ILCCallback.Stub() {

                @Override
                public void onSuccess(String message) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "场景本地控制成功 : sceneId = " + sceneId);
                    if (asyncCallback != null) {
                        asyncCallback.sendSuccessMessage(new JSONObject());
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "场景本地控制失败，继续走云端");
                    // The fallback receives the same sceneId, sceneType and callback, so the cloud
                    // request matches the one a direct call would send.
                    BaseSceneApi.runSceneNewRemote(sceneId, sceneType, asyncCallback);
                }
            });
            return null;
        }
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "场景直接走云端。sceneId = " + sceneId);
        return runSceneNewRemote(sceneId, sceneType, asyncCallback);
    }

    /**
     * Sends the NewRunScene request. For sceneId "abc" and sceneType 1 the body is
     * {"scene_id":"abc","scene_type":1}. sceneType is passed through without any check.
     */
    private static AsyncHandle runSceneNewRemote(final String sceneId, int sceneType, final AsyncCallback<JSONObject, Error> asyncCallback) {
        List<KeyValuePair> params = new ArrayList<>();
        JSONObject json = new JSONObject();
        try {
            json.put("scene_id", sceneId);
            json.put("scene_type", sceneType);
        } catch (JSONException e) {
            // A JSONException is only printed, and the request still goes out with whatever fields
            // were put before it.
            e.printStackTrace();
        }
        params.add(new KeyValuePair("data", json.toString()));
        NetRequest request = new NetRequest.Builder().method("POST").path("/appgateway/miot/appsceneservice/AppSceneService/NewRunScene").addQueries(params).build();
        return new AsyncHandle(SmartHomeRc4Api.getInstance().sendRequest(request, new NetCallback<NetResult, NetError>() {

            @Override
            public void onCache(NetResult object) {
                // A null parser is passed here, unlike the pass-through parser used by
                // runSpecSceneRemote. What the callback then receives is decided inside
                // SmartHomeApiParser.
                SmartHomeApiParser.getInstance().parse(object, null, asyncCallback);
            }

            @Override
            public void onSuccess(NetResult object) {
                SmartHomeApiParser.getInstance().parse(object, null, asyncCallback);
            }

            @Override
            public void onFailure(NetError netError) {
                // A null asyncCallback means failures are dropped without any report.
                AsyncCallback callback = asyncCallback;
                if (callback != null) {
                    callback.sendFailureMessage(netError == null
                            ? new Error(-1, "NewRunScene error")
                            : new Error(netError.getCode(), netError.getDetail(), netError.getmExtraMsg()));
                }
            }
        }));
    }

    @Deprecated
    public static AsyncHandle miioSceneStart(Context context, String sceneId, final AsyncCallback<Void, Error> asyncCallback) {
        List<KeyValuePair> params = new ArrayList<>();
        JSONObject json = new JSONObject();
        try {
            json.put("us_id", sceneId);
            json.put("key", "");
        } catch (JSONException unused) {
        }
        params.add(new KeyValuePair("data", json.toString()));
        NetRequest request = new NetRequest.Builder().method("POST").path("/scene/start").addQueries(params).build();
        return new AsyncHandle(SmartHomeRc4Api.getInstance().sendRequest(request, new NetCallback<NetResult, NetError>() {

            @Override
            public void onCache(NetResult object) {
                SmartHomeApiParser.getInstance().parse(object, null, asyncCallback);
            }

            @Override
            public void onSuccess(NetResult object) {
                SmartHomeApiParser.getInstance().parse(object, null, asyncCallback);
            }

            @Override
            public void onFailure(NetError netError) {
                AsyncCallback callback = asyncCallback;
                if (callback != null) {
                    callback.sendFailureMessage(netError == null
                            ? new Error(-1, "miioSceneStart error")
                            : new Error(netError.getCode(), netError.getDetail(), netError.getmExtraMsg()));
                }
            }
        }));
    }

    @Deprecated
    public static AsyncHandle runGeoFenceSpecScene(Context context, String triggerKey, String sceneId, String homeId, String ownerId, AsyncCallback<JSONObject, Error> asyncCallback) {
        List<KeyValuePair> params = new ArrayList<>();
        JSONObject json = new JSONObject();
        try {
            json.put("scene_id", sceneId);
            json.put("trigger_key", triggerKey);
            // home_id is sent as the string given, not parsed to a number, and only when it is
            // non-empty.
            if (!TextUtils.isEmpty(homeId)) {
                json.put("home_id", homeId);
            }
            // owner_id is left out when it is empty or exactly "0". For ownerId "0" the body holds
            // only scene_id, trigger_key and, if given, home_id. For "42" it also holds
            // "owner_id":"42" as a string.
            if (!TextUtils.isEmpty(ownerId) && !TextUtils.equals("0", ownerId)) {
                json.put("owner_id", ownerId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.add(new KeyValuePair("data", json.toString()));
        NetRequest request = new NetRequest.Builder().method("POST").path("/appgateway/miot/appsceneservice/AppSceneService/RunScene").addQueries(params).build();
        return SmartHomeRequestManager.getInstance().sendSmartHomeRequest(context, request, new JsonParser<JSONObject>() {

            @Override
            public JSONObject parse(JSONObject result) throws JSONException {
                return result;
            }
        }, Crypto.RC4, asyncCallback);
    }

    /**
     * Runs the scene and discards the returned handle. The outcome is only logged under
     * MIJIA_WIDGET, with message text that names miioSceneStart although the call goes through
     * runSceneNew.
     */
    public static void runSceneNew(String sceneId, int sceneType) {
        runSceneNew(sceneId, sceneType, new AsyncCallback<JSONObject, Error>() {

            public void onSuccess(JSONObject result) {
                MiJiaLog.writeLogOnAll(LogType.MIJIA_WIDGET, "tag", "miioSceneStart success:");
            }

            public void onFailure(Error error) {
                MiJiaLog.writeLogOnAll(LogType.MIJIA_WIDGET, "tag", "miioSceneStart error:" + error);
            }
        });
    }

    @Deprecated
    public static AsyncHandle runSpecScene(final Context context, final String sceneId, final AsyncCallback<JSONObject, Error> asyncCallback) {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "runSpecScene : sceneId = " + sceneId);
        if (LocalControlCore.getInstance().isAcitonLocalControled(sceneId)) {
            // Try local control first, fall back to the cloud on failure
            LocalControlCore.getInstance().excuteLocalAutomAction(sceneId, new ILCCallback.Stub() {

                @Override
                public void onSuccess(String message) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "场景本地控制成功 : sceneId = " + sceneId);
                    if (asyncCallback != null) {
                        asyncCallback.sendSuccessMessage(new JSONObject());
                    }
                }

                @Override
                public void onFailure(int code, String message) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "场景本地控制失败，继续走云端");
                    // context is declared final in the signature so this callback can pass it to
                    // the remote call.
                    BaseSceneApi.runSpecSceneRemote(context, sceneId, asyncCallback);
                }
            });
            return null;
        }
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, "IDMClient", "场景直接走云端。sceneId = " + sceneId);
        return runSpecSceneRemote(context, sceneId, asyncCallback);
    }

    @Deprecated
    private static AsyncHandle runSpecSceneRemote(Context context, String sceneId, AsyncCallback<JSONObject, Error> asyncCallback) {
        List<KeyValuePair> params = new ArrayList<>();
        JSONObject json = new JSONObject();
        try {
            json.put("scene_id", sceneId);
            json.put("trigger_key", "user.click");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        params.add(new KeyValuePair("data", json.toString()));
        NetRequest request = new NetRequest.Builder().method("POST").path("/appgateway/miot/appsceneservice/AppSceneService/RunScene").addQueries(params).build();
        // The parser is built once, outside the callback, and shared by onCache and onSuccess.
        final JsonParser<JSONObject> jsonParser = new JsonParser<JSONObject>() {

            public JSONObject parse(JSONObject result) throws JSONException {
                return result;
            }
        };
        return new AsyncHandle(SmartHomeRc4Api.getInstance().sendRequest(request, new NetCallback<NetResult, NetError>() {

            @Override
            public void onCache(NetResult object) {
                SmartHomeApiParser.getInstance().parse(object, jsonParser, asyncCallback);
            }

            @Override
            public void onSuccess(NetResult object) {
                SmartHomeApiParser.getInstance().parse(object, jsonParser, asyncCallback);
            }

            @Override
            public void onFailure(NetError netError) {
                // When no NetError is supplied, the callback gets code -1 with the fixed
                // "miioSceneStart error" message used by this path.
                AsyncCallback callback = asyncCallback;
                if (callback != null) {
                    callback.sendFailureMessage(netError == null
                            ? new Error(-1, "miioSceneStart error")
                            : new Error(netError.getCode(), netError.getDetail(), netError.getmExtraMsg()));
                }
            }
        }));
    }
}
