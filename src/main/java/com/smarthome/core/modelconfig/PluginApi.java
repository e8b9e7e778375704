/*
 * Implements the model-config API as a process-wide singleton that caches a per-account request
 * state. getStateWithAccount builds or reuses a PluginDeviceState from the current account id,
 * server and locale. Both fetch methods take that state and send nothing unless a user is logged
 * in. Each sends a POST carrying a JSON "data" query pair through the shared request sender. The
 * reply goes through the core parser, which is handed the caller's callback.
 */
package com.smarthome.core.modelconfig;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import com.smarthome.core.modelconfig.entity.DeviceResult;
import com.smarthome.core.modelconfig.entity.PluginConfigDeviceInfo;
import com.smarthome.core.modelconfig.entity.PluginConfigInfoNewResult;
import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.CoreAsyncCallback;
import com.xiaomi.smarthome.core.server.internal.CoreError;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager;
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api;
import com.xiaomi.smarthome.core.server.internal.apiparser.CoreSmartHomeApiParser;
import com.xiaomi.smarthome.core.server.internal.globaldynamicsetting.GlobalDynamicSettingManager;
import com.xiaomi.smarthome.core.server.internal.util.LocaleUtil;
import com.xiaomi.smarthome.frame.server_compact.ServerBean;
import com.xiaomi.smarthome.frame.server_compact.ServerCompact;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginApi implements IModelConfigApi {
    private static final String TAG = "PluginSmartHomeApi";
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile PluginApi sInstance;
    private static final Object sLock = new Object();
    /**
     * Last state built by getStateWithAccount, reused until the account changes or a rebuild is
     * forced.
     */
    private PluginDeviceState cache;
    private Context appContext;

    private PluginApi(Context context) {
        this.appContext = context;
    }

    /**
     * Only the context from the first call is kept; contexts passed on later calls are ignored.
     */
    public static PluginApi getInstance(Context context) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new PluginApi(context);
                }
            }
        }
        return sInstance;
    }

    private void checkLooper() {
        if (Looper.myLooper() == null) {
            throw new RuntimeException("Async Callback must have Looper");
        }
    }

    @Override
    public PluginDeviceState getStateWithAccount(boolean force) {
        String miId = MiJiaAccountManager.getInstance().getMiId();
        // Rebuilds when nothing is cached, when force is true, or when the account id differs from
        // the cached one, e.g. after switching users. A changed locale or server alone does not
        // trigger a rebuild.
        if (this.cache == null || force || !TextUtils.equals(this.cache.getMiId(), miId)) {
            ServerBean serverInfo = GlobalDynamicSettingManager.getInstance().getServer();
            // Uses ServerCompact.CN_SERVER when the dynamic setting returns no server.
            if (serverInfo == null) {
                serverInfo = ServerCompact.CN_SERVER();
            }
            Locale currentLocale = LocaleUtil.getCurrentLocale(this.appContext);
            this.cache = new PluginDeviceState(miId, currentLocale, serverInfo);
            MiJiaLog.writeLogOnAll(LogType.DEVICE_CONTROL, TAG, "create state " + force + " " + this.cache.getServer() + " " + this.cache.getLocale());
        }
        return this.cache;
    }

    @Override
    public void getPluginConfigNew(PluginDeviceState state, int appVersion, String appPlatform, final CoreAsyncCallback<PluginConfigInfoNewResult, CoreError> callback) {
        MiJiaLog.onlyLogcat(TAG, "getPluginConfigNew " + state);
        // An empty id or "0" counts as logged out: the callback gets code -2 and no request is
        // sent.
        if (TextUtils.isEmpty(state.getMiId()) || "0".equals(state.getMiId())) {
            callback.sendFailureMessage(new CoreError(-2, "not login"));
            return;
        }
        // The body holds both last-modify values from the state, the app version and platform,
        // isLocal false and v 2, sent as a single JSON string.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("devices_last_modify", state.getDeviceInfoLastModify());
            dataObj.put("developers_last_modify", state.getDeveloperInfoLastModify());
            dataObj.put("app_version", appVersion);
            dataObj.put("app_platform", appPlatform);
            dataObj.put("isLocal", false);
            dataObj.put("v", 2);
        } catch (JSONException e) {
            // A JSON error is reported as code -1 with an empty message, and nothing is sent.
            if (callback != null) {
                callback.sendFailureMessage(new CoreError(-1, ""));
            }
            return;
        }
        List<KeyValuePair> queries = new ArrayList<>();
        queries.add(new KeyValuePair("data", dataObj.toString()));
        NetRequest req = new NetRequest.Builder().method("POST").path("/v2/plugin/get_config_info_new").addQueries(queries).build();
        SmartHomeRc4Api.getInstance().sendRequest(req, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult coreNetResult) {
                // The reply is parsed with PluginConfigInfoNewResult.parseFromJsonObj with both
                // flags true, and callback is passed to the parser.
                CoreSmartHomeApiParser.getInstance().parse(coreNetResult,
                        jsonObject -> PluginConfigInfoNewResult.parseFromJsonObj(jsonObject, true, true), callback);
            }

            @Override
            public void onFailure(NetError coreNetError) {
                // Network errors keep their code and detail text when converted to CoreError.
                callback.sendFailureMessage(new CoreError(coreNetError.getCode(), coreNetError.getDetail()));
            }

            @Override
            public void onCache(NetResult coreNetCacheResult) {
            }
        });
    }

    @Override
    public void getLanguageConfig(PluginDeviceState state, int appVersion, String appPlatform, final CoreAsyncCallback<HashMap<String, DeviceResult>, CoreError> callback) {
        MiJiaLog.onlyLogcat(TAG, "getLanguageConfig " + state);
        // Same logged-out check as getPluginConfigNew, failing with -2.
        if (TextUtils.isEmpty(state.getMiId()) || "0".equals(state.getMiId())) {
            callback.sendFailureMessage(new CoreError(-2, "not login"));
            return;
        }
        JSONObject dataObj = new JSONObject();
        try {
            // Sends an empty models array together with the four localized keys.
            dataObj.put("models", new JSONArray());
            JSONArray keysArray = new JSONArray();
            keysArray.put("cate_name");
            keysArray.put("desc");
            keysArray.put("name");
            keysArray.put("icon_bluetooth_pairing");
            dataObj.put("keys", keysArray);
            dataObj.put("app_version", appVersion);
            dataObj.put("app_platform", appPlatform);
        } catch (JSONException e) {
        }
        // The JSON goes out as the only query pair, under the name "data".
        NetRequest req = new NetRequest.Builder().method("POST").path("/v2/productconfig/single_pull").addQueries(Collections.singletonList(new KeyValuePair("data", dataObj.toString()))).build();
        SmartHomeRc4Api.getInstance().sendRequest(req, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult coreNetResult) {
                // The reply's "result" array is turned into the DeviceResult map that callback
                // expects.
                CoreSmartHomeApiParser.getInstance().parse(coreNetResult,
                        jsonObject -> PluginConfigDeviceInfo.parseList(jsonObject.optJSONArray("result")), callback);
            }

            @Override
            public void onFailure(NetError coreNetError) {
                callback.sendFailureMessage(new CoreError(coreNetError.getCode(), coreNetError.getDetail()));
            }

            @Override
            public void onCache(NetResult coreNetCacheResult) {
            }
        });
    }
}
