/*
 * Implements the quick-connect provider on top of the app's account, plugin-info and
 * signed-request layers. Many members do nothing or return fixed values. The working parts fetch
 * bind keys and look up a newly added device. getNewDevice can start two server lookups. One goes
 * to /home/device_new by mac, model and network. The other checks a bind key and, on a match,
 * chains to /v2/home/device_list_page. A counting callback merges the two replies into one result.
 * The success reply of every request built here passes through parseResponse, which checks "code",
 * unwraps "result" and hands it to a parser; countryCode and serverCode are static and shared by
 * all instances.
 */
package com.smarthome.core.plc;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.smarthome.core.DeviceFactory;
import com.smarthome.core.ServerCode;
import com.smarthome.core.modelconfig.PluginDeviceInfo;
import com.smarthome.core.modelconfig.PluginDeviceManager;
import com.smarthome.core.network.ConfigJsonParser;
import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager;
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api;
import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.smarthome.domain.callback.ConfigAsyncCallback;
import com.xiaomi.smarthome.domain.callback.ConfigNetError;
import com.xiaomi.smarthome.domain.log.KLog;
import com.xiaomi.smarthome.kuailian.IQuickConnectProvider;
import com.xiaomi.smarthome.kuailian.QuickConnectManager;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.common.network.WifiUtil;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.library.safejson.JSONObjectSafe;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**快联device sdk入口实现类
 */

public class QuickConnectProviderImpl implements IQuickConnectProvider {
    /**
     * Tag for the android.util.Log lines this class writes, including those from the private
     * writeLog.
     */
    private String TAG ="smartCoreTest";
    /**
     * Public, static and mutable, so it is shared by all instances; getCountryCode returns
     * whatever was last assigned here.
     */
    public static String countryCode = "CN";
    /**
     * Also static and shared; getCountryDomain returns its getValue().
     */
    public static ServerCode serverCode = ServerCode.CN;
    /**
     * Detail text that getNewDevice matches together with code -8; a match is passed to the caller
     * as the -6 bind-by-other error.
     */
    private static final String DEVICE_NEED_UNBIND = "need to unbind from app first";
    /**
     * Detail paired with code -6: getNewDevice reports it at once, and searchDeviceByCheckBindKey
     * builds it when check_bindkey answers ret -3.
     */
    private static final String DEVICE_HAS_BIND_BY_OTHER = "device has bind by other";
    @Override
    public void setSmartConfigDataProvider(String model, Object smartConfigDataProvider) {

    }

    @Override
    public void writeLog(String msg, String tag) {
        // Any call in this class with exactly two String arguments binds to this overload rather
        // than the private varargs writeLog, so its second string becomes the tag and is not
        // formatted into the message.
        MiJiaLog.writeLogOnAll(LogType.KUAILIAN, msg, tag);
    }

    /**
     * Posts the signed-in account's uid to the bind-key service and passes the unwrapped result
     * object to callback unchanged.
     */
    @Override
    public void getBindKey4DynamicDid(String did, String model, final ConfigAsyncCallback<JSONObject, ConfigNetError> callback) {
        List<KeyValuePair> requestPairs = new ArrayList<>();
        JSONObject json = new JSONObject();
        // A JSONException from put is swallowed, so the request is still sent with an empty
        // object.
        try {
            json.put("uid", MiJiaAccountManager.getInstance().getMiAccount().getUserId());
        } catch (JSONException e) {
        }
        // The JSON body travels as a single "data" query pair, the shape every request in this
        // class uses.
        requestPairs.add(new KeyValuePair("data", json.toString()));
        NetRequest netRequest = new NetRequest.Builder()
                .method("POST")
                .path("/appgateway/miot/appbindkeyservice/" + "AppBindKeyService/" + "GetBindKey")
                .addQueries(requestPairs).build();
        SmartHomeRc4Api.getInstance().sendRequest(netRequest, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(final NetResult response) {
                // With a null callback the reply is dropped; a null response or a null error is
                // turned into a -9999 failure instead.
                if (callback != null) {
                    if (response != null) {
                        // parseResponse has already checked "code" and unwrapped "result", so this
                        // parser only logs and returns that object.
                        parseResponse(response.mResponse, new ConfigJsonParser<JSONObject>() {
                            @Override
                            public JSONObject parse(JSONObject json) throws JSONException {
                                Log.i(TAG,"getBindkeySuccess response: " + json);
                                return json;
                            }
                        }, callback);
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "response is null"));
                    }
                }
            }

            @Override
            public void onFailure(NetError error) {
                Log.i(TAG,"getBindkeyonFailure error: " + error);
                if (callback != null) {
                    if (error != null) {
                        // Transport failures keep the code and detail of the NetError.
                        callback.onFailure(new ConfigNetError(error.getCode(), error.getDetail()));
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "error is null"));
                    }
                }
            }

            // Cached results are ignored; only live replies reach callback.
            @Override
            public void onCache(NetResult response) {

            }
        });
    }

    /**
     * Sends an empty JSON object to /v2/user/get_bindkey and gives callback only the "bindkey"
     * string of the result.
     */
    @Override
    public void getBindKey(final ConfigAsyncCallback<String, ConfigNetError> callback) {
        List<KeyValuePair> requestPairs = new ArrayList<>();
        JSONObject json = new JSONObject();
        requestPairs.add(new KeyValuePair("data", json.toString()));
        NetRequest netRequest = new NetRequest.Builder()
                .method("POST")
                .path("/v2/user/get_bindkey")
                .addQueries(requestPairs).build();
        SmartHomeRc4Api.getInstance().sendRequest(netRequest, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(final NetResult response) {
                if (callback != null) {
                    if (response != null) {
                        parseResponse(response.mResponse, new ConfigJsonParser<String>() {
                            @Override
                            public String parse(JSONObject json) throws JSONException {
                                Log.i(TAG,"getBindkeySuccess response: " + json);
                                // optString yields "" when "bindkey" is missing, so callback then
                                // gets an empty key as a success.
                                return json.optString("bindkey");
                            }
                        }, callback);
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "response is null"));
                    }
                }
            }

            @Override
            public void onFailure(NetError error) {
                Log.i(TAG,"getBindkeyonFailure error: " + error);
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(new ConfigNetError(error.getCode(), error.getDetail()));
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "error is null"));
                    }
                }
            }

            @Override
            public void onCache(NetResult response) {

            }
        });
    }

    @Override
    public Context getAppContext() {
        return MiJiaEnvironment.getAppContext();
    }

    /**
     * No-op; the other overrides below with empty bodies likewise do nothing.
     */
    @Override
    public void startWifiDeviceFinder() {

    }

    @Override
    public void cleanScrollToDid() {

    }

    @Override
    public void setCurrentScrollToDid(String did) {

    }

    @Override
    public String getUid() {
        // getNewDevice's parser compares device owners against this value, reached through the
        // provider registered with QuickConnectManager.
        return MiJiaAccountManager.getInstance().getMiAccount().getUserId();
    }

    /**
     * This getter and the SSID and BSSID getters below return "" for every call; the scroll-to
     * setter above stores nothing.
     */
    @Override
    public String getCurrentScrollToDid() {
        return "" ;
    }

    @Override
    public String getSelectedSSID() {
        return "" ;

    }

    @Override
    public String getSelectedBSSID() {
        return "" ;
    }

    /**
     * When args are given, msg is a String.format pattern prefixed with "QuickConnect=>", so a
     * literal % in it must be written as %%. Without args, msg is logged as is. KLog gets the
     * finished line without args, so it is not formatted twice.
     */
    private void writeLog(String msg, Object... args) {
        // Example: writeLog("size= %d", 3) logs "QuickConnect=>size= 3", while writeLog("a %d") is
        // logged unformatted.
        String log = args.length == 0 ? "QuickConnect=>" + msg : String.format("QuickConnect=>" + msg, args);
        Log.i(TAG, log);
        // The same finished line also goes to KLog under "Common-Poll".
        KLog.logDoing("Common-Poll", log);
    }
    /**
     * Looks up a newly added device in up to two ways and gives callback one merged result; the
     * bind-by-other case is reported as soon as it arrives.
     */
    @Override
    public void getNewDevice(Context context, final String model, final boolean isSupportCutDownConfig,
                             final String macAddress, final String SSID, final String BSSID, final String bindKey,
                             final String deviceMid, final ConfigAsyncCallback<List<Device>, ConfigNetError> callback) {
        // The four %s slots are filled, in order, by model, the cut-down flag, whether the mac is
        // empty, and SSID.
        writeLog("start getNewDevice did:%s, foundBindKey:%s,mac is empty(%s),ssid:%s",
                model, String.valueOf(isSupportCutDownConfig), TextUtils.isEmpty(macAddress),
                SSID);
        // Count of lookups still awaiting a reply: raised before each request is sent and lowered
        // in changedCallback.
        final AtomicInteger requestTimes = new AtomicInteger(0);
        // A one-element array so the anonymous callback can set it.
        final boolean[] deviceHasBindByOther = new boolean[]{false};
        // Merge rule traced with both lookups started (count 2): a first reply with an empty list
        // drops the count to 1 and is held; the second reply drops it to 0 and is forwarded even
        // if empty. A first reply with devices is forwarded at once instead.
        final ConfigAsyncCallback<List<Device>, ConfigNetError> changedCallback = new ConfigAsyncCallback<List<Device>, ConfigNetError>() {
            @Override
            public void onSuccess(List<Device> devices) {
                int times = requestTimes.decrementAndGet();
                System.currentTimeMillis();
                if (devices != null && devices.size() > 0) {
                    writeLog("getNewDevice callback onSuccess, device list size= %d", devices.size());
                }

                // Reaching 0 means this was the last pending reply, so its list is forwarded even
                // when null or empty.
                if (times == 0) {
                    callback.onSuccess(devices);
                } else if (times > 0 && devices != null && !devices.isEmpty()) {
                    requestTimes.set(0);
                    callback.onSuccess(devices);
                }
            }

            public void onFailure(ConfigNetError error) {
                if (error != null) {
                    writeLog("getNewDevice callback onFail ,code %d,msg %s", error.getCode(),
                            error.getDetail());
                } else {
                    writeLog("getNewDevice callback onFail but error is null");
                }
                // Either ownership error, -6 with the bind-by-other detail or -8 with the
                // need-unbind detail, goes to the caller at once as -6, without lowering the
                // count.
                if (error != null && (error.getCode() == -6 && DEVICE_HAS_BIND_BY_OTHER.equals(error.getDetail())
                        || error.getCode() == -8 && DEVICE_NEED_UNBIND.equals(error.getDetail()))) {
                    deviceHasBindByOther[0] = true;
                    callback.onFailure(new ConfigNetError(-6, DEVICE_HAS_BIND_BY_OTHER));
                } else {
                    // Other failures are passed on only when they are the last pending reply. A
                    // failure with replies still pending is held back.
                    int times2 = requestTimes.decrementAndGet();
                    if (times2 == 0) {
                        callback.onFailure(error);
                    }
                }
            }
        };
        // Parser shared by both lookups: turns the "list" array into Device objects and keeps only
        // those passing the ownership checks.
        ConfigJsonParser<List<Device>> deviceListJsonParser = new ConfigJsonParser<List<Device>>() {
            public List<Device> parse(JSONObject jsonObject) throws JSONException {
                List<Device> deviceList = new ArrayList<>();
                JSONArray jsonArray = jsonObject.optJSONArray("list");
                // A reply without "list" yields an empty list, which reaches changedCallback as a
                // success.
                if (jsonArray == null) {
                    return deviceList;
                } else {
                    for (int i = 0; i < jsonArray.length(); ++i) {
                        // Entries DeviceFactory returns null for are skipped.
                        Device dev = DeviceFactory.parseFromJSON(jsonArray.getJSONObject(i));
                        if (dev != null) {
                            jsonArray.getJSONObject(i).optString("model");
                            String uid = jsonArray.getJSONObject(i).optString("uid");
                            // Plugin info is looked up by deviceMid, not by each entry, so one
                            // deviceInfo applies to every device in the list.
                            PluginDeviceInfo deviceInfo = PluginDeviceManager.getInstance().getPluginInfo(deviceMid);
                            boolean isComboV3OrPlus = BluetoothCache.isComboV3OrPlus(dev.did);
                            writeLog("isComboV3OrPlus = " + isComboV3OrPlus + ", uid = " + uid);
                            // skip devices of sc type 20 or combo v3+ that belong to another account
                            boolean uidPass = !((deviceInfo != null && deviceInfo.getScType() == 20 || isComboV3OrPlus) && !TextUtils.equals(uid, QuickConnectManager.getQuickConnectProvider().getUid()));
                            // Sc type 23 adds a rule: a device with no parentId, or one that is
                            // offline, is dropped even after passing the uid check.
                            if (deviceInfo != null && deviceInfo.getScType() == 23 && (TextUtils.isEmpty(dev.parentId) || !dev.isOnline)) {
                                uidPass = false;
                            }
                            if (uidPass) {
                                deviceList.add(dev);
                            }
                        }
                    }
                    return deviceList;
                }
            }
        };

        // The device_new lookup runs when either a mac or a model is given.
        if (!TextUtils.isEmpty(macAddress) || !TextUtils.isEmpty(model)) {
            requestTimes.incrementAndGet();
            searchDeviceByDeviceNew(context, macAddress, model, SSID, BSSID, deviceListJsonParser, changedCallback);
        }

        // The bind-key lookup is independent of the one above, so with both inputs two requests
        // are in flight at once.
        if (!TextUtils.isEmpty(bindKey)) {
            requestTimes.incrementAndGet();
            searchDeviceByCheckBindKey(context, bindKey, macAddress, model, deviceListJsonParser, changedCallback);
        }

        // Neither a mac/model nor a bind key was given. The failure is counted and goes through
        // changedCallback, where the count drops to 0, so it reaches the caller.
        if (requestTimes.get() == 0) {
            // The count is raised to 1 first so the decrement in onFailure lands on 0 and the
            // error is forwarded.
            requestTimes.incrementAndGet();
            changedCallback.onFailure(new ConfigNetError(-1, "no request params"));
        }
    }


    @Override
    public void pollWifiDevice(long deviceCategoryId, long deviceTypeId, String did, String category, String deviceName, String bindKey) {

    }

    @Override
    public void startNotifySuccess() {

    }
    /**
     * Asks /home/device_new for a new device by network, model and mac. The reply goes through
     * jsonParser to callback. With the raw callback type, the parser's result is passed on
     * unchecked.
     */
    private void searchDeviceByDeviceNew(Context context, final String macAddress,
                                         final String model, final String SSID,
                                         final String BSSID,
                                         final ConfigJsonParser<List<Device>> jsonParser,
                                         final ConfigAsyncCallback callback) {
        JSONObject paramsJsonObj = new JSONObject();
        try {
            String ssid = SSID;
            String bssid = BSSID;
            // An empty SSID or BSSID argument falls back to the current Wi-Fi value from WifiUtil.
            if (TextUtils.isEmpty(ssid)) {
                ssid = WifiUtil.getSSID(context);
            }

            if (TextUtils.isEmpty(bssid)) {
                bssid = WifiUtil.getBSSID(context);
            }

            // Network fields are sent only as a pair: if either is still empty after the fallback,
            // neither is sent.
            if (!TextUtils.isEmpty(ssid) && !TextUtils.isEmpty(bssid)) {
                paramsJsonObj.put("ssid", ssid);
                // BSSID is sent upper-cased.
                paramsJsonObj.put("bssid", bssid.toUpperCase());
            }
            if (!TextUtils.isEmpty(model)) {
                // The model argument is sent under the key "did".
                paramsJsonObj.put("did", model);
            }
            if (!TextUtils.isEmpty(macAddress)) {
                // The mac is sent upper-cased under "NewDeviceMac".
                paramsJsonObj.put("NewDeviceMac", macAddress.toUpperCase());
            }
        } catch (JSONException e) {
        }
        writeLog("start do http request: /home/device_new ,did=" + model + ", params: " + paramsJsonObj);
        List<KeyValuePair> requestPairs = new ArrayList<>();
        requestPairs.add(new KeyValuePair("data", paramsJsonObj.toString()));
        NetRequest netRequest = new NetRequest.Builder()
                .method("POST")
                .path("/home/device_new")
                .addQueries(requestPairs).build();

        SmartHomeRc4Api.getInstance().sendRequest(netRequest, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult response) {
                writeLog("/home/device_new onSuccess result " + (response != null ? response.mResponse : null));
                if (callback != null) {
                    if (response != null) {
                        // The full device_new body, "code" check included, goes through
                        // parseResponse with the caller's parser.
                        parseResponse(response.mResponse, jsonParser, callback);
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "response is null"));
                    }
                }
            }

            @Override
            public void onFailure(NetError error) {
                writeLog("/home/device_new onFailure error " + error);
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(new ConfigNetError(error.getCode(), error.getDetail()));
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "error is null"));
                    }
                }
            }

            @Override
            public void onCache(NetResult response) {
            }
        });
    }

    /**
     * Two-step lookup: check_bindkey maps the key to a bound did, then device_list_page fetches
     * that device. The outcome reaches callback from inside jsonParser1, not from parseResponse's
     * success call.
     */
    private void searchDeviceByCheckBindKey(final Context context, final String bindkey,
                                            final String macAddress,
                                            final String model,
                                            final ConfigJsonParser<List<Device>> jsonParser,
                                            final ConfigAsyncCallback<List<Device>, ConfigNetError> callback) {
        JSONObject paramsJsonObj = new JSONObject();
        try {
            paramsJsonObj.put("bindkey", bindkey);
        } catch (JSONException e) {
        }

        writeLog("start do http request: /user/check_bindkey, did =" + model + ", params: " + paramsJsonObj);

        // This parser is run for its side effects: it starts the second request or reports
        // failure, and its return value is discarded.
        ConfigJsonParser<JSONObject> jsonParser1 = new ConfigJsonParser<JSONObject>() {
            @Override
            public JSONObject parse(JSONObject jsonObj) throws JSONException {
                writeLog("check_bindkey response: " + jsonObj);
                if (jsonObj == null) {
                    return null;
                }
                int retValue = jsonObj.optInt("ret");
                String did = jsonObj.optString("bind_did");

                // Example: a result of {"ret":1,"bind_did":"d1"} starts searchDeviceByListPage
                // with dids ["d1"]; ret 1 with an empty bind_did falls to the last branch.
                if (retValue == 1 && !TextUtils.isEmpty(did)) {
                    searchDeviceByListPage(context, did, jsonParser,
                            new ConfigAsyncCallback<List<Device>, ConfigNetError>() {
                                public void onSuccess(final List<Device> devices) {
                                    callback.onSuccess(devices);
                                }

                                public void onFailure(final ConfigNetError error) {
                                    callback.onFailure(error);
                                    // With two String arguments this resolves to the public
                                    // writeLog(msg, tag), so the error text becomes the tag and %s
                                    // is not filled in.
                                    writeLog("http ListPage onFail：%s", error.toString());
                                }
                            });
                } else if (retValue == -3) {//设备属于别人绑定时，会返回这个错误码
                    // Built with code -6 and the bind-by-other detail so changedCallback in
                    // getNewDevice matches it and reports it at once.
                    callback.onFailure(new ConfigNetError(
                            -6, DEVICE_HAS_BIND_BY_OTHER));
                } else {

                    // Any other ret is logged and reported to callback as a failure.
                    writeLog("check_bindkey onFail：ret != 1");
                    callback.onFailure(new ConfigNetError(-9999, "check_bindkey ret != 1"));
                }
                // The returned object only reaches the empty onSuccess below.
                return jsonObj;
            }
        };
        List<KeyValuePair> requestPairs = new ArrayList<>();
        requestPairs.add(new KeyValuePair("data", paramsJsonObj.toString()));
        NetRequest netRequest = new NetRequest.Builder()
                .method("POST")
                .path("/v2/user/check_bindkey")
                .addQueries(requestPairs).build();

        SmartHomeRc4Api.getInstance().sendRequest(netRequest, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(final NetResult response) {
                if (callback != null) {
                    if (response != null) {
                        // Results reach callback as a side effect of jsonParser1. A nonzero code
                        // or a parse error here is passed on to callback.
                        parseResponse(response.mResponse, jsonParser1,
                                new ConfigAsyncCallback<JSONObject, ConfigNetError>() {
                                    // Nothing to do here: callback was already served from
                                    // jsonParser1.
                                    @Override
                                    public void onSuccess(final JSONObject jsonObject) {
                                    }

                                    // A nonzero "code" or a parse error from check_bindkey is
                                    // forwarded as is, so getNewDevice counts it as an ordinary
                                    // failure.
                                    @Override
                                    public void onFailure(final ConfigNetError error) {
                                        callback.onFailure(error);
                                    }
                                });
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "response is null"));
                    }
                }
            }

            @Override
            public void onFailure(NetError error) {
                writeLog("check_bindkey error: " + error);
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(new ConfigNetError(error.getCode(), error.getDetail()));
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "error is null"));
                    }
                }
            }

            @Override
            public void onCache(NetResult response) {
            }
        });

    }

    /**
     * Fetches one device by did, sending {"dids":[did]} to /v2/home/device_list_page, and feeds
     * the reply through jsonParser to callback; the callback is raw like
     * searchDeviceByDeviceNew's.
     */
    public void searchDeviceByListPage(Context context, final String did,
                                       final ConfigJsonParser<List<Device>> jsonParser,
                                       final ConfigAsyncCallback callback) {

        JSONArray didArray = new JSONArray();
        didArray.put(did);

        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("dids", didArray);
        } catch (JSONException e) {
        }
        // Also writes the request body to the NETWORK grey log under "getNewDevice".
        MiJiaLog.writeLogOnGrey(LogType.NETWORK, "getNewDevice", "device_list" + requestBody);

        writeLog("start do http request: /v2/home/device_list_page did="
                + did);
        List<KeyValuePair> requestPairs = new ArrayList<>();
        requestPairs.add(new KeyValuePair("data", requestBody.toString()));
        NetRequest netRequest = new NetRequest.Builder()
                .method("POST")
                .path("/v2/home/device_list_page")
                .addQueries(requestPairs).build();
        SmartHomeRc4Api.getInstance().sendRequest(netRequest, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(final NetResult response) {
                if (callback != null) {
                    if (response != null) {
                        // The device list reply is filtered by the same ownership checks as a
                        // device_new reply, because getNewDevice passes the same parser.
                        parseResponse(response.mResponse, jsonParser, callback);
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "response is null"));
                    }
                }
            }

            @Override
            public void onFailure(NetError error) {
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(new ConfigNetError(error.getCode(), error.getDetail()));
                    } else {
                        callback.onFailure(new ConfigNetError(-9999, "error is null"));
                    }
                }
            }

            @Override
            public void onCache(NetResult response) {

            }

        });
    }


    @Override
    public void setCurrentScanDid(String did) {

    }

    @Override
    public void startConnectWifi() {

    }

    @Override
    public void addGpsInfoAsync(Device device) {

    }

    @Override
    public int getSecureAuthFailedTextId() {
        // A fixed 0 for the text id.
        return 0;
    }

    @Override
    public void updateDeviceProps(List<String> dids) {

    }

    @Override
    public void updateDevicePropsByDevice(List<Device> devices) {

    }

    @Override
    public void addDevice(Device device) {

    }

    @Override
    public boolean containsInModelList(String model) {
        // True only when the plugin manager has info for this model.
        PluginDeviceInfo deviceInfo = PluginDeviceManager.getInstance().getPluginInfo(model);
        return deviceInfo != null;
    }

    /**
     * This and the other boolean flags below return false for any argument.
     */
    @Override
    public boolean needSendConfigWithRouterMoreInfo(String did) {
        return false;
    }

    @Override
    public boolean isUseWifiScanImprove() {
        return false;
    }

    @Override
    public boolean needSniffLocalDevice(String did) {
        return false;
    }

    @Override
    public void getLoginInfo(ConfigAsyncCallback<Pair<String, String>, ConfigNetError> callback) {

    }

    @Override
    public void fetchTokenByIp(String localIp, ConfigAsyncCallback<String, ConfigNetError> callback) {

    }

    @Override
    public void getLocalDeviceListAll(String bindKey, ConfigAsyncCallback<List<Device>, ConfigNetError> callback) {

    }

    @Override
    public void bindDeviceWithCheck(Device device, ConfigAsyncCallback<Integer, ConfigNetError> callback) {

    }

    @Override
    public void forceUpdateDeviceRemote() {

    }

    @Override
    public Device parseFromScanResult(ScanResult scanResult) {
        // Returns null for every scan result.
        return null;
    }

    @Override
    public void addSmartHomeStatRecord(String key, String value, String category, String type, boolean forceUpload) {

    }

    @Override
    public void removeScanResult(ScanResult scanResult) {

    }

    @Override
    public boolean isForceBindKey(String did) {
        return false;
    }

    /**
     * The three device-finder hints are empty strings.
     */
    @Override
    public String getDeviceFinderFailedHint() {
        return "";
    }

    @Override
    public String getDeviceFinderSuccessHint() {
        return "";
    }

    @Override
    public String getDeviceFinderBindByOtherHint() {
        return "";
    }

    @Override
    public boolean isCameraDevice(Device dev) {

        return false;
    }

    @Override
    public boolean isMiLoggedIn() {
        return MiJiaAccountManager.getInstance().isMiLoggedIn();
    }

    @Override
    public boolean needGetMiIOInfoForApConfig(String did) {
        return false;
    }

    @Override
    public int getPollChangeSetInterval(String did) {
        // A fixed 5000 for any did.
        return 5000;
    }

    @Override
    public boolean onlyGetTokenOnce(String did) {
        return false;
    }

    @Override
    public int[] getScanWifiDeviceInternal(String did) {
        // An empty array for any did.
        return new int[0];
    }

    @Override
    public String getModelByProductId(int productId) {
        return PluginDeviceManager.getInstance().getModelByProductId(productId);
    }

    @Override
    public void sendSmartHomeRequest(NetRequest request, NetCallback<NetResult, NetError> callback) {
        // Sends the caller's request unchanged and skips parseResponse, so callback sees the raw
        // NetResult.
        SmartHomeRc4Api.getInstance().sendRequest(request, callback);
    }

    @Override
    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String getCountryDomain() {
        return serverCode.getValue();
    }

    /**
     * Shared reply handling. Example: {"code":0,"result":{"bindkey":"k"}} gives the parser
     * {"bindkey":"k"}, and {"code":0,"list":[]} with no result gives it the whole body. {"code":3}
     * calls onFailure with 3 and "response code error".
     */
    private <R> void parseResponse(String respon, ConfigJsonParser<R> configJsonParser,
                                   ConfigAsyncCallback<R, ConfigNetError> callback) {
        try {
            JSONObject jsonObject = new JSONObject(respon);
            int code = jsonObject.optInt("code");
            // optInt yields 0 when "code" is absent, so a body without it counts as success. Any
            // nonzero code is reported through onFailure.
            if (code == 0) {
                JSONObject resultJSONObject = jsonObject.optJSONObject("result");
                JSONObjectSafe resultJsonSafe = null;
                if (resultJSONObject == null) {
                    // Endpoints that put their fields at the top level, with no "result" object,
                    // still reach the parser through the whole wrapped body.
                    resultJsonSafe = new JSONObjectSafe(jsonObject);
                } else {
                    resultJsonSafe = new JSONObjectSafe(resultJSONObject);
                }
                if (configJsonParser != null) {
                    // The parser receives a JSONObjectSafe, not the plain JSONObject.
                    callback.onSuccess(configJsonParser.parse(resultJsonSafe));
                } else {
                    callback.onFailure(new ConfigNetError(-9999, "response parse error"));
                }
            } else {
                callback.onFailure(new ConfigNetError(code, "response code error"));
            }
        } catch (Exception e) {
            // Any exception thrown inside the try becomes a -9999 parse error, including invalid
            // JSON text, a JSONException from the parser, or an exception from callback.onSuccess
            // itself.
            callback.onFailure(new ConfigNetError(-9999, "response parse error"));
        }
    }

}
