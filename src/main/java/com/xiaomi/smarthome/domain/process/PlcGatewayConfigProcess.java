/*
 * Drives a three-stage setup of a gateway reached at the IP held by the UdpGatewayBean. The stages
 * are getting a bind key, handing the gateway its identity and region settings over local miIO
 * RPC, and polling for the new device. Every step runs as a message on the base class handler,
 * keyed by the stage index. The field mCurrentIndex records the stage; a stage advances only when
 * its successor message arrives while the previous index is still set, and that arrival also
 * schedules handler message 110, the step timeout. Async RPC replies re-enter by posting stage
 * messages, so retries loop through the handler until the stage timeout turns them into failure
 * code 1000.
 */
package com.xiaomi.smarthome.domain.process;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.smarthome.connect.utils.WifiUtils;
import com.xiaomi.miio.MiioLocalAPI;
import com.xiaomi.miio.MiioLocalRpcResponse;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.smarthome.domain.callback.ConfigAsyncCallback;
import com.xiaomi.smarthome.domain.callback.ConfigNetError;
import com.xiaomi.smarthome.domain.log.KLog;
import com.xiaomi.smarthome.domain.poll.DeviceFinder;
import com.xiaomi.smarthome.domain.poll.DeviceFinderCallback;
import com.xiaomi.smarthome.domain.poll.DeviceFinderCallback2;
import com.xiaomi.smarthome.domain.poll.PollDeviceParams;
import com.xiaomi.smarthome.domain.process.buildler.ConfigBuidler;
import com.xiaomi.smarthome.domain.process.buildler.ConfigTime;
import com.xiaomi.smarthome.infrastruction.wifi.BaseWifiSettingUtils;
import com.xiaomi.smarthome.kuailian.QuickConnectManager;
import com.xiaomi.smarthome.library.common.ApiHelper;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.smartconfig.SmartConfigDataProvider;
import com.xiaomi.smarthome.udp.UdpGatewayBean;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stage timeouts start at 20 s, 20 s and 50 s and can be replaced through initStepTimeouts. The
 * same instance keeps the bind key, did and token across retries of a stage.
 */
public class PlcGatewayConfigProcess extends BaseConfigProcess {

    public static final int GET_BIND_KEY = 0;
    public static final int SEND_SSID_AND_PASSWD_INDEX = 1;
    public static final int GET_NEW_DEVICE_INDEX = 2;

    /**
     * Each stage budget, in milliseconds, is passed to sendEmptyMessageDelayed(110, ...) when that
     * stage begins.
     */
    private long mGetBindKeyTimeout = 20000;
    private long mSendSsidAndPswdTimeout = 20000;
    private long mGetNewDeviceTimeout = 50000;

    private long mDid;
    private String mToken;

    /**
     * Holds 0, 1 or 2, matching the stage message constants. onTimeout reads it to decide how a
     * timeout acts, and startConfigDevice can overwrite it to resume at a given stage.
     */
    private int mCurrentIndex;
    private UdpGatewayBean gatewayBean;
    /**
     * Set only by a stage-1 timeout and cleared when the next SEND_SSID_AND_PASSWD_INDEX message
     * reports failure. This lets a pending one-second retry end the stage instead of starting
     * another RPC.
     */
    boolean isAssoTimeOut = false;

    /**
     * Created on the first search and updated in place on later ones, so a timeout can stop the
     * scan it started.
     */
    private PollDeviceParams mPollDeviceParams = null;

    private static final int SEND_CONFIG_ROUTER_MAX_TIMES = 4;
    private int mSendConfigRouterTimes = 0;

    public PlcGatewayConfigProcess(UdpGatewayBean bean) {
        mTAG = "PlcGatewayConfigProcess";
        gatewayBean = bean;
    }

    @Override
    protected void writeLog(String content) {
        KLog.logDoing("AP", mTAG + "=>" + content);
    }

    @Override
    protected void writeLog(String content,Object... objs) {
        KLog.logDoing("AP", mTAG + "=>" + content,objs);
    }

    @Override
    protected void initStepTimeouts(List<ConfigTime> stepTimeouts) {
        // The list needs exactly three entries, indexed by the stage constants. Any value of zero
        // or less keeps the stage default; for example, a third entry with time 0 yields 50000 ms
        // for the device search.
        if (stepTimeouts != null && stepTimeouts.size() == 3) {
            long time = stepTimeouts.get(GET_BIND_KEY).time;
            mGetBindKeyTimeout = time > 0 ? stepTimeouts.get(GET_BIND_KEY).time : 20 * 1000;

            mSendSsidAndPswdTimeout = stepTimeouts.get(SEND_SSID_AND_PASSWD_INDEX).time > 0 ? stepTimeouts.get(SEND_SSID_AND_PASSWD_INDEX).time : 20 * 1000;

            mGetNewDeviceTimeout = stepTimeouts.get(GET_NEW_DEVICE_INDEX).time > 0 ? stepTimeouts.get(GET_NEW_DEVICE_INDEX).time : 50 * 1000;
        } else {
            throw new RuntimeException("ApConfigProcess stepTimeouts size must be " + 3 + "!");
        }

    }

    @Override
    protected void handleConfigMessage(Message msg) {
        // Handler message codes share numbers with the stage constants, plus 110 for the step
        // timeout. Listener codes such as 100 or 110 passed to onMessageArrived are a separate
        // numbering.
        switch (msg.what) {
            case GET_BIND_KEY:
                getBindkey();
                break;
            case SEND_SSID_AND_PASSWD_INDEX:
                // Only the first arrival from stage 0 marks that stage done and starts the stage-1
                // timer. Later arrivals, which are retries after a failed token or config_router
                // reply, skip this block.
                if (mCurrentIndex == 0) {
                    onCurrentIndexSuccess();
                    mCurrentIndex = 1;
                    getHandler().sendEmptyMessageDelayed(110, mSendSsidAndPswdTimeout);

                }
                // A retry that arrives after the stage-1 timeout fired reports failure here. It
                // does not call startConnectionAsso again.
                if (isAssoTimeOut) {
                    mConfigMessageLister.onMessageArrived(1000, null);
                    isAssoTimeOut = false;
                } else if (mCurrentIndex == 1) {
                    startConnectionAsso();
                }

                break;

            case GET_NEW_DEVICE_INDEX:
                // The transition runs once, when setMiioRouter's success path posts this message
                // while stage 1 is current. The search starts on every arrival.
                if (mCurrentIndex == 1) {
                    onCurrentIndexSuccess();
                    mCurrentIndex = 2;
                    getHandler().sendEmptyMessageDelayed(110, mGetNewDeviceTimeout);
                }
                startSearchNewDevice();
                break;

            // step timeout
            case 110:
                onTimeout();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onTimeout() {
        writeLog("onTimeout" + ", mCurrentIndex = " + mCurrentIndex);
        // The timeout acts differently per stage. Stage 0 fails at once. Stage 1 only raises the
        // flag that the next retry, queued or still to come, turns into failure. Stage 2 stops
        // the scan and then fails.
        switch (mCurrentIndex) {
            case GET_BIND_KEY:
                // Removes every queued timeout, including extra ones queued when getBindkey ran
                // again after a failed fetch.
                getHandler().removeMessages(110);
                mConfigMessageLister.onMessageArrived(1000, null);
                break;

            case SEND_SSID_AND_PASSWD_INDEX:
                isAssoTimeOut = true;
                break;

            case GET_NEW_DEVICE_INDEX:
                if (mPollDeviceParams != null) {
                    DeviceFinder.getInstance().stopScanNewDevice4Timeout(mPollDeviceParams);
                } else {
                    DeviceFinder.getInstance().stopScanNewDevice();
                }
                mConfigMessageLister.onMessageArrived(1000, null);
                break;
        }
    }

    public void startConnect() {
        sendCommand(0, null);
    }

    @Override
    public void sendCommand(int type, Bundle extras) {
        switch (type) {
            case 0:
                startConfigDevice(extras);
                break;
        }
    }


    /**
     * The offset in seconds comes from the default time zone's raw offset, which leaves out
     * daylight saving. For example, a raw offset of 28,800,000 ms becomes 28800. Ssid and password
     * are empty because the config_router request sends them blank with ln_type "eth".
     */
    public void initProcess(Context context, Long miId, String model, DeviceFinderCallback2 deviceFinderCallback) {
        TimeZone tz = TimeZone.getDefault();

        GregorianCalendar gc = new GregorianCalendar();

        int timeOffset = gc.getTimeZone().getRawOffset();

        int gmtOffset = (int) TimeUnit.SECONDS.convert(timeOffset, TimeUnit.MILLISECONDS);

        ConfigBuidler builder = new ConfigBuidler()
                .setContext(context)
                .setSsid("")
                .setPasswd("")
                .setCapabilities(SmartConfigDataProvider.getInstance()
                        .getSelectedAPCapabilities())
                .setMiId(miId)
                .setModel(model)
                .setConfigType("app")
                .setCountryDomain(QuickConnectManager
                        .getQuickConnectProvider()
                        .getCountryDomain())
                .setCountryCode(QuickConnectManager.
                        getQuickConnectProvider().getCountryCode())
                .setGmtOffset(gmtOffset)
                .setTimeZone(tz.getID())
                .setLocalBindkey(null)
                .setScanResult(mScanResult)
                .setRelativeDidKeyTS(mRelativeDidKeyTS)
                .setRelativeDidKeyIndex(mRelativeDidKeyIndex)
                .setDeviceFinderCallback(deviceFinderCallback);

        // The stage list is built from the current timeout fields, so initStepTimeouts must run
        // before this to take effect.
        init(context, getAllConfigStages(), builder);
    }


    private ArrayList<ConfigTime> getAllConfigStages() {
        ArrayList<ConfigTime> stages = new ArrayList<>();

        ConfigTime getBindKey = new ConfigTime();
        getBindKey.index = GET_BIND_KEY;
        getBindKey.time = mGetBindKeyTimeout;
        stages.add(getBindKey);

        ConfigTime sendSsidAndPswdTask = new ConfigTime();
        sendSsidAndPswdTask.index = SEND_SSID_AND_PASSWD_INDEX;
        sendSsidAndPswdTask.time = mSendSsidAndPswdTimeout;
        stages.add(sendSsidAndPswdTask);

        ConfigTime pollDeviceTask = new ConfigTime();
        pollDeviceTask.index = GET_NEW_DEVICE_INDEX;
        pollDeviceTask.time = mGetNewDeviceTimeout;
        stages.add(pollDeviceTask);

        return stages;
    }

    @Override
    public int getCurrentStepIndex() {
        return mCurrentIndex;
    }

    /**
     * 获取bindkey
     */
    private void getBindkey() {
        // Each call queues a fresh stage-0 timeout before any network work. A retry loop through
        // GET_BIND_KEY therefore stays bounded by the earliest queued timeout, which clears them
        // all.
        getHandler().sendEmptyMessageDelayed(110, mGetBindKeyTimeout);
        mConfigMessageLister.onMessageArrived(100, null);
        mCurrentIndex = 0;

        // A bind key kept from an earlier run skips the server request and goes straight to stage
        // 1.
        if (!TextUtils.isEmpty(mBindKey)) {
            sendMessageBack(101, 0, "bindkey", mBindKey);
            getHandler().sendEmptyMessage(SEND_SSID_AND_PASSWD_INDEX);
        } else {
            QuickConnectManager.getQuickConnectProvider().getBindKey4DynamicDid(mConfigBuidler.getModel(), String.valueOf(mConfigBuidler.getMiId()), new ConfigAsyncCallback<JSONObject, ConfigNetError>() {
                @Override
                public void onSuccess(JSONObject bindKeyInfo) {
                    writeLog(" getBindKeyX onSuccess");
                    // A null or empty reply takes the same path as a network failure.
                    if (bindKeyInfo == null || bindKeyInfo.length() == 0) {
                        onFailure(null);
                        return;
                    }
                    mRelativeDidKeyTS = bindKeyInfo.optLong("timestamp");
                    mBindKey = bindKeyInfo.optString("bindKey");
                    mRelativeDidKeyIndex = bindKeyInfo.optString("bindKeyIndex");
                    // An index of "0" is cleared, so setMiioRouter leaves out bind_index and
                    // bind_ts.
                    if ("0".equals(mRelativeDidKeyIndex)) {
                        mRelativeDidKeyIndex = null;
                    }

                    sendMessageBack(101, 0, "bindkey", mBindKey);
                    getHandler().sendEmptyMessage(SEND_SSID_AND_PASSWD_INDEX);
                }

                @Override
                public void onFailure(ConfigNetError error) {
                    writeLog(" getBindKeyX onFailure: " + error);
                    boolean isConnecting = mConnecting;
                    // The fallback runs only while connecting and still in stage 0. A failure that
                    // arrives after the process stopped or moved on is dropped.
                    if (isConnecting) {
                        if (mCurrentIndex != 0) {
                            return;
                        }
                        requestNormalBindKey(new ConfigAsyncCallback<String, ConfigNetError>() {
                            @Override
                            public void onSuccess(String bindKey) {
                                writeLog(" getBindKey onSuccess");
                                mBindKey = bindKey;
                                sendMessageBack(101, 0, "bindkey", mBindKey);
                                getHandler().sendEmptyMessage(SEND_SSID_AND_PASSWD_INDEX);
                            }

                            @Override
                            public void onFailure(ConfigNetError error) {
                                writeLog("getBindKey failed:" + error);
                                String value = "";
                                if (error != null) {
                                    value = error.toSimpleString();
                                }
                                sendMessageBack(101, -1, "bindkey_error", value);
                                // After the fallback also fails, the bind-key stage starts over.
                                // It keeps retrying until the stage-0 timeout fires.
                                getHandler().sendEmptyMessage(GET_BIND_KEY);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * flow: bindkey -> token -> config_router -> search new device
     */
    private void startConfigDevice(Bundle extras) {
        // Callers can resume at a stage by passing "current_index" in extras. Without it, the
        // process restarts at the stage already recorded.
        if (extras != null && extras.containsKey("current_index")) {
            mCurrentIndex = extras.getInt("current_index");
        }
        // mConnecting must be true before the bind-key request, because its failure handler only
        // falls back while connecting.
        mConnecting = true;
        mIsPaused = false;
        switch (mCurrentIndex) {
            case GET_BIND_KEY:
                //获取bindkey
                getHandler().sendEmptyMessage(GET_BIND_KEY);
                break;
            case SEND_SSID_AND_PASSWD_INDEX:
                //获取token
                getHandler().sendEmptyMessage(SEND_SSID_AND_PASSWD_INDEX);
                break;
            case GET_NEW_DEVICE_INDEX:
                //搜索新设备
                getHandler().sendEmptyMessage(GET_NEW_DEVICE_INDEX);
                break;
        }
    }

    private void requestNormalBindKey(final ConfigAsyncCallback<String, ConfigNetError> callback) {
        QuickConnectManager.getQuickConnectProvider().getBindKey(new ConfigAsyncCallback<String, ConfigNetError>() {
            @Override
            public void onSuccess(String bindkey) {
                writeLog("getBindKey onSuccess");
                callback.onSuccess(bindkey);
            }

            @Override
            public void onFailure(ConfigNetError error) {
                writeLog("getBindKey onFailure, code %d,msg %s", error.getCode(), error.getDetail());
                // When the model forces a bind key, a locally stored key is the only fallback. If
                // none exists, the error is reported and onTimeout runs for the current stage. In
                // the non-forced branch, a local key also brings the builder's relative-did index
                // and timestamp.
                boolean isForceBindKey = QuickConnectManager.getQuickConnectProvider().isForceBindKey(mConfigBuidler.getModel());
                if (isForceBindKey) {
                    String bindkey = mConfigBuidler.getLocalBindkey();
                    if (bindkey != null && !TextUtils.isEmpty(bindkey)) {
                        writeLog("getBindKey from local success");
                        callback.onSuccess(bindkey);
                    } else {
                        String value = "";
                        if (error != null) {
                            value = error.toSimpleString();
                        }
                        sendMessageBack(101, -1, "bindkey_error", value);
                        onTimeout();
                    }
                } else {
                    String bindkey = mConfigBuidler.getLocalBindkey();
                    if (bindkey != null && !TextUtils.isEmpty(bindkey)) {
                        mRelativeDidKeyIndex = mConfigBuidler.getRelativeDidKeyIndex();
                        mRelativeDidKeyTS = mConfigBuidler.getRelativeDidKeyTS();
                        writeLog("getBindKey from local success");
                        callback.onSuccess(bindkey);
                    } else {
                        callback.onFailure(error);
                    }
                }

            }
        });
    }


    private void startConnectionAsso() {
        writeLog("startConnectionAsso");
        // Stage 1 needs a bind key. It falls back to the builder's local key and its relative-did
        // values. With neither available, the stage is set back to 0 and onTimeout ends the
        // process at once.
        if (TextUtils.isEmpty(mBindKey)) {
            if (TextUtils.isEmpty(mConfigBuidler.getLocalBindkey())) {
                mCurrentIndex = 0;
                onTimeout();
                return;
            }
            mBindKey = mConfigBuidler.getLocalBindkey();
            mRelativeDidKeyIndex = mConfigBuidler.getRelativeDidKeyIndex();
            mRelativeDidKeyTS = mConfigBuidler.getRelativeDidKeyTS();
            writeLog("startConnectionAsso but use local bindkey");
        }

        // From Marshmallow on, the whole process is bound to the first connected Wi-Fi network
        // found, so the local RPCs to the gateway go over Wi-Fi. onStopConnection undoes this
        // binding.
        if (ApiHelper.IS_MARSHMALLOW) {
            Network[] networks = mConnectivityManager.getAllNetworks();
            Network netToBind = null;
            try {
                for (int i = 0; i < networks.length; i++) {
                    NetworkInfo netInfo = mConnectivityManager.getNetworkInfo(networks[i]);
                    if (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_WIFI && netInfo.isConnected()) {
                        netToBind = networks[i];
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (netToBind == null) {
                Log.e("ERROR", "Get Network ERROR");
            }
            // The bind call still runs when no Wi-Fi network was found; a null argument clears any
            // existing binding.
            mConnectivityManager.bindProcessToNetwork(netToBind);
        }
        getToken();
    }

    private void getToken() {
        writeLog("start getToken");
        mConfigMessageLister.onMessageArrived(104, null);
        // Cancels a token request still in flight from an earlier retry before starting a new one,
        // so at most one request started here is outstanding.
        if (mCancelable != null) {
            mCancelable.cancel();
        }
        if (mIsFinished) {
            return;
        }
        //获取设备did和token
        mCancelable = MiioLocalAPI.async_get_token(gatewayBean.getRemoteIp(), new MiioLocalRpcResponse() {
            @Override
            public void onResponse(final String data) {
                if (getHandler() != null) {
                    // The reply arrives on the RPC library's thread and is posted to the handler,
                    // so state changes stay on the handler thread with the stage messages.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject parseData = parseRpcResponse(data);
                            if (parseData == null) {
                                sendMessageBack(105, -1, "error", data);
                                if (getHandler() != null) {
                                    // An unparsable reply retries stage 1 after one second. That
                                    // retry goes back through handleConfigMessage, which checks
                                    // the timeout flag first.
                                    getHandler().sendEmptyMessageDelayed(SEND_SSID_AND_PASSWD_INDEX, 1000);
                                }
                                return;
                            }

                            mDid = Long.valueOf(parseData.optString("did"));
                            mToken = parseData.optString("token");
                            // The did is stored in the shared data provider, and the did/token
                            // pair is given to DeviceFinder so the later search can use this
                            // token.
                            SmartConfigDataProvider.getInstance().set("bind_device_did", mDid);
                            DeviceFinder.getInstance().addToken(String.valueOf(mDid), mToken);
                            sendMessageBack(105, 0, "did", String.valueOf(mDid), "token", mToken);

                            // Models that need it get a miIO.info call first. Either way, control
                            // ends in setMiioRouter.
                            boolean isNeedMiIOInfo = QuickConnectManager.getQuickConnectProvider().needGetMiIOInfoForApConfig(mConfigBuidler.getModel());
                            if (isNeedMiIOInfo) {
                                getMiioInfo();
                            } else {
                                setMiioRouter();
                            }
                        }
                    });
                }
            }
        }, 5);
    }

    private void getMiioInfo() {
        mConfigMessageLister.onMessageArrived(106, null);
        JSONObject request = new JSONObject();
        try {
            request.put("id", generateIdNonce());
            request.put("method", "miIO.info");
            request.put("params", new JSONObject());
            MiioLocalAPI.async_rpc(gatewayBean.getRemoteIp(), request.toString(), mDid, mToken, new MiioLocalRpcResponse() {
                @Override
                public void onResponse(String str) {
                    JSONObject parseData = parseRpcResponse(str);
                    if (parseData != null) {
                        mFirmwareVersion = parseData.optString("fw_ver");
                        sendMessageBack(107, 0, "fw_ver", mFirmwareVersion);
                    } else {
                        sendMessageBack(107, -1, "error", str);
                    }
                    writeLog("async_rpc info version onResponse: " + str);
                    // config_router is sent whether or not the info call succeeded; only the
                    // reported result differs.
                    setMiioRouter();
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 给网关发送配置信息，包括bindkey、uid和地区信息
     */
    private void setMiioRouter() {
        mConfigMessageLister.onMessageArrived(108, null);
        mSendConfigRouterTimes++;
        JSONObject request = new JSONObject();
        JSONObject params = null;
        try {
            request.put("id", generateIdNonce());
            request.put("method", "miIO.config_router");
            params = new JSONObject();
            // The request carries empty ssid and passwd with ln_type "eth". The identity and
            // region data are uid, bind_key, config_type, the country code inside wifi_config,
            // gmt_offset and tz.
            params.put("ssid", "");
            params.put("passwd", "");
            params.put("ln_type", "eth");
            writeLog("firver=" + mFirmwareVersion);
            params.put("uid", mConfigBuidler.getMiId());
            params.put("bind_key", mBindKey);

            // bind_index and bind_ts are sent only as a pair, when both are set. This is the case
            // after the dynamic-did bind-key path returned a non-"0" index with a positive
            // timestamp.
            if (!TextUtils.isEmpty(mRelativeDidKeyIndex) && mRelativeDidKeyTS > 0) {
                params.put("bind_index", mRelativeDidKeyIndex);
                params.put("bind_ts", mRelativeDidKeyTS);
                writeLog("bind_ts: " + mRelativeDidKeyTS +
                        "bindkey_index:" + mRelativeDidKeyIndex);
            }

            params.put("config_type", mConfigBuidler.getConfigType());
            String domain = mConfigBuidler.getCountryDomain();
            // An empty country domain is left out of the request instead of being sent blank.
            if (!TextUtils.isEmpty(domain)) {
                params.put("country_domain", domain);
            }

            JSONObject wifiJSOB = new JSONObject();
            wifiJSOB.put("cc", mConfigBuidler.getCountryCode());
            params.put("wifi_config", wifiJSOB);
            MiJiaLog.onlyLogcat(mTAG, "WifiConfigJson : " + wifiJSOB.toString());

            params.put("gmt_offset", mConfigBuidler.getGmtOffset());
            params.put("tz", mConfigBuidler.getTimeZone());
            request.put("params", params);

        } catch (JSONException e) {
            MiJiaLog.writeLogOnGrey(LogType.KUAILIAN, mTAG, "setMiioRouter json error:" + Log.getStackTraceString(e));
        }
        MiJiaLog.writeLogOnDebug(LogType.KUAILIAN, mTAG, "setMiioRouter json :" + request);
        String run = request.toString();
        //发送json(bindkey、uid、地区等信息)
        MiioLocalAPI.async_rpc(gatewayBean.getRemoteIp(), run, mDid, mToken, new MiioLocalRpcResponse() {
            @Override
            public void onResponse(String str) {
                writeLog("async_rpc device setMiioRouter onResponse data: " + str);
                JSONObject parseData = parseRpcResponse(str);
                // A failed reply reports code 109 with -1 and retries stage 1 after one second. A
                // parsed reply first sends stop_diag_mode, then reports success and moves to the
                // device search one second later.
                if (parseData == null) {
                    sendMessageBack(109, -1);
                    if (getHandler() != null) {
                        getHandler().sendEmptyMessageDelayed(SEND_SSID_AND_PASSWD_INDEX, 1000);
                        return;
                    }
                } else {
                    stopConnection();
                }
                sendMessageBack(109, 0);
                if (getHandler() != null) {
                    getHandler().sendEmptyMessageDelayed(GET_NEW_DEVICE_INDEX, 1000);
                }
            }
        });
    }

    public void stopConnection() {
        // Sends miIO.stop_diag_mode with the current did and token and ignores the reply. The
        // config_router success path calls it before the search starts.
        final JSONObject request = new JSONObject();
        try {
            request.put("id", generateIdNonce());
            request.put("method", "miIO.stop_diag_mode");
            request.put("params", "");
        } catch (JSONException e) {

        }
        MiioLocalAPI.async_rpc(gatewayBean.getRemoteIp(), request.toString(), mDid, mToken, new MiioLocalRpcResponse() {
            @Override
            public void onResponse(String str) {

            }
        });
    }

    /**
     * 开始搜索新设备
     */
    private void startSearchNewDevice() {
        // Forces stage 2 even when the handler message path did not advance it. onStopConnection
        // then drops any queued stage-1 or stage-2 retries and releases the Wi-Fi process binding
        // before scanning.
        mConfigMessageLister.onMessageArrived(110, null);
        mCurrentIndex = 2;
        onStopConnection();
        // If a scan is already running, it is not restarted; only its listener is swapped to this
        // process's callback.
        if (DeviceFinder.getInstance().isFindingNew()) {
            writeLog("startSearchNewDevice: isFinding device,then return");
            DeviceFinder.getInstance().setFindingListener(mCallback);
            return;
        }
        if (mPollDeviceParams == null) {
            // The scan is matched by the scanned AP's BSSID and the did from the token step, each
            // null when not known, together with the bind key and model.
            mPollDeviceParams = new PollDeviceParams(mScanResult != null ? mScanResult.BSSID : null,
                    mDid != 0 ? String.valueOf(mDid) : null, mBindKey, mConfigBuidler.getModel());
        } else {
            mPollDeviceParams.update(mScanResult != null ? mScanResult.BSSID : null,
                    mDid != 0 ? String.valueOf(mDid) : null, mBindKey, mConfigBuidler.getModel());
        }
        DeviceFinder.getInstance().scanNewDevice(mPollDeviceParams, mGetNewDeviceTimeout, mCallback);
    }

    /**
     * Forwards each result to the callback supplied in initProcess. Only the success and bind
     * results mark the current stage done; failures are passed through without changing stage
     * state.
     */
    private DeviceFinderCallback mCallback = new DeviceFinderCallback2() {
        @Override
        public void onDeviceConnectionSuccess(List<Device> devices) {
            onCurrentIndexSuccess();
            writeLog("onDeviceConnectionSuccess devices：" + devices);
            mConfigBuidler.getDeviceFinderCallback().onDeviceConnectionSuccess(devices);
        }

        @Override
        public void onDeviceConnectionFailure() {
            writeLog("onDeviceConnectionFailure");
            mConfigBuidler.getDeviceFinderCallback().onDeviceConnectionFailure();
        }

        @Override
        public void onDeviceConnectionBind(List<Device> devices) {
            writeLog("onDeviceConnectionBind devices: " + devices);
            onCurrentIndexSuccess();
            mConfigBuidler.getDeviceFinderCallback().onDeviceConnectionBind(devices);
        }

        @Override
        public void onDeviceConnectionFailure(int status) {
            writeLog("onDeviceConnectionFailure code: " + status);
            mConfigBuidler.getDeviceFinderCallback().onDeviceConnectionFailure(status);
        }
    };

    public void onStopConnection() {
        // Removing both stage messages stops the one-second retries and the delayed search start
        // from re-entering after the search begins.
        getHandler().removeMessages(SEND_SSID_AND_PASSWD_INDEX);
        getHandler().removeMessages(GET_NEW_DEVICE_INDEX);
        writeLog("onStopConnection");
        if (ApiHelper.IS_MARSHMALLOW) {
            Log.e("WifiSettingUap", "Bind Network to NULL");
            mConnectivityManager.bindProcessToNetwork(null);
        }
        // The AP network callback is unregistered only when no scan is running and the target SDK
        // check passes. Both the callback and its holder are cleared so a second call does
        // nothing.
        if (!DeviceFinder.getInstance().isFindingNew()) {
            mConfigBuidler.getSsid();
            mConfigBuidler.getPasswd();
            mConfigBuidler.getCapabilities();
            if (BaseWifiSettingUtils.isTargetSDKVersionAfter29(mContext)) {
                if (mApNetworkCallback != null && mApNetworkCallback.callback != null) {
                    mConnectivityManager.unregisterNetworkCallback(mApNetworkCallback.callback);
                    mApNetworkCallback.callback = null;
                    mApNetworkCallback = null;
                }
            }
        }
    }

    @Override
    public void destroy() {
        WifiManager wm = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connectedWifi = wm != null ? WifiUtils.getConnectionInfo(wm) : null;
        // The phone is disconnected from the setup AP only while it is still connected to the same
        // BSSID that was scanned. Any scan still running is stopped and DeviceFinder's callbacks
        // are cleared before the base class tears down.
        if (mScanResult != null && connectedWifi != null && mScanResult.BSSID.equalsIgnoreCase(WifiUtils.getConnectionInfo(wm).getBSSID())) {
            BaseWifiSettingUtils.disconnectAp(mConnectivityManager, mWifiManager, mScanResult.SSID, mApNetworkCallback);
        }
        if (DeviceFinder.getInstance().isFindingNew()) {
            DeviceFinder.getInstance().stopScanNewDevice();
        }
        DeviceFinder.getInstance().cleanCallback();
        super.destroy();
    }

}
