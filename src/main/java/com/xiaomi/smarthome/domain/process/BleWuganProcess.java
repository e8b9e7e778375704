/*
 * Provisions a Bluetooth LE combo device onto Wi-Fi. It can first check pre-bind info for the
 * device did and fetch login info, then it obtains a bind key and hands the SSID, password and key
 * to a BLE connector. It follows the device's notify status until the device reaches the router
 * and server, and finally polls for the newly bound device. Progress is kept in mCurrentIndex,
 * which moves through the stage constants and decides what timer messages and notify states do.
 * Timeouts are delayed handler messages whose presence is itself state, and results and errors go
 * out through the ComboBleConfigListener given to the constructor.
 */
package com.xiaomi.smarthome.domain.process;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.core.server.internal.bluetooth.BluetoothApi;
import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache;
import com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon.BleAdvertiseItem;
import com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon.BleAdvertisement;
import com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon.MiotBleAdvPacket;
import com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon.MiotPacketParser;
import com.xiaomi.smarthome.core.server.internal.bluetooth.wugan.BleWuganBean;
import com.xiaomi.smarthome.core.server.internal.device.BluetoothDeviceSearch;
import com.xiaomi.smarthome.device.api.DevicelibApi;
import com.xiaomi.smarthome.domain.callback.ConfigAsyncCallback;
import com.xiaomi.smarthome.domain.callback.ConfigNetError;
import com.xiaomi.smarthome.domain.log.KLog;
import com.xiaomi.smarthome.domain.poll.DeviceFinder;
import com.xiaomi.smarthome.domain.poll.PollDeviceParams;
import com.xiaomi.smarthome.domain.process.ble.BleComboConfiguration;
import com.xiaomi.smarthome.domain.process.ble.connector.BaseBleComboConnector;
import com.xiaomi.smarthome.domain.process.ble.connector.ComboConnectResponse;
import com.xiaomi.smarthome.domain.process.ble.connector.ComboRestoreResponse;
import com.xiaomi.smarthome.domain.process.ble.register.BleWuganConnector;
import com.xiaomi.smarthome.domain.process.buildler.ConfigBuidler;
import com.xiaomi.smarthome.domain.process.buildler.ConfigTime;
import com.xiaomi.smarthome.domain.process.message.BleConfigStatus;
import com.xiaomi.smarthome.domain.process.message.ComboBleConfigListener;
import com.xiaomi.smarthome.frame.AsyncCallback;
import com.xiaomi.smarthome.frame.log.BluetoothMyLogger;
import com.xiaomi.smarthome.kuailian.QuickConnectManager;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothUtils;
import com.xiaomi.smarthome.library.common.ApiHelper;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler messages used here: 125 bounds the connect-and-send step, 127 bounds the notify phase,
 * 112 is a device state update that moves a DEVICE_CONNECT_WIFI stage on to binding, 115 ends the
 * connection, and 114 is only removed. Error codes given to onError below: 1 login info, 2
 * unsupported auth mode, 3 bind key, 4 unknown or password status, 5 no configured mac, 6 empty
 * scanned mac, 7 send failure, 8 password status 9, 9 network unavailable, 11 pre-bind.
 */
public class BleWuganProcess extends BaseConfigProcess implements ComboConnectResponse{

    private static final String TAG = "BleWuganProcess";
    /**
     * 获取 wugan confirm 信息
     */
    private static final int GET_CONFIRM_MESSAGE = 0;
    /**
     * 等待search 完成,onSearchComboAddress
     */
    private static final int CONNECT_INDEX = 1;
    /**
     * 检验 wugan confirm信息，接口：prebind info
     */
    private static final int CHECK_CONFIRM_MESSAGE = 2;

    /**
     * 等待 onBleConnected 成功或者重连成功入口
     */
    private static final int SEND_SSID_AND_PASSWD_INDEX = 3;

    /**
     * 设备已经连接wifi
     */
    private static final int DEVICE_CONNECT_WIFI = 4;
    /**
     * 设备远程bind passport 成功 （不需要弹账号登录）
     * 弹出account 账号登录列表
     */
    private static final int SC_BIND_PASSPORT_INDEX = 5;
    /**
     * 设备远程bind passport 完成
     * 开启search new device
     */
    private static final int GET_NEW_DEVICE_INDEX = 6;
    /**
     * Extra bind key requests after the first failure in requestBindKey. With 2 the calls run with
     * counts 2, 1 and 0, so at most three requests are made before the local key fallback.
     */
    protected static final int BIND_KEY_RETRY_COUNT = 2;
    /**
     * Compared with mConnetRetryTimes, which onSearchComboAddress raises before each send. With 2,
     * result -6 is retried after attempts 1 and 2, so there are at most three sends in total.
     */
    private static final int BLE_CONNECT_RETRY_TIMES = 2;

    /**
     * Poll window for the new device scan, 50000 ms by default. It is static, so a positive value
     * given to init replaces it for every later instance too.
     */
    private static long POLL_DEVICE_TIMEOUT = 30 * 1000 + 20 * 1000;

    private static final int REQUEST_CODE_SC_LOGIN = 100;

    /**
     * 配网时直接弹出系统账号登录
     */
    private static final int REQUEST_CODE_SYSTEM_ACCOUNT = 0x65;

    ComboBleConfigListener mComboListener;
    /**
     * Built on the first poll and updated in place on later polls.
     */
    private PollDeviceParams mPollDeviceParams = null;

    /**
     * Time allowed for the notify phase after the SSID and password were sent, 50000 ms by
     * default. It is static and replaced by init when the builder gives a positive value.
     */
    private static long BLE_NOTIFY_TIMEOUT = 30 * 1000 + 20 * 1000;
    /**
     * Time allowed from startConnectToBle until the send succeeds, 62000 ms by default. It is
     * static and replaced by init like the other timeouts.
     */
    private static long BLE_CONNECT_TIMEOUT = 60 * 1000 + 2000;
    /**
     * Last notify status of 4 or more other than 6. It is reset to -1 on each send result and read
     * by the 127 timeout to decide whether to skip the state update.
     */
    private int mNotifyError;
    /**
     * Latest notify status, stored even when the notify window is closed, so startSendConfigData
     * can resume from it.
     */
    private int mNotifyStatus;
    /**
     * Makes sure step log 9 is added only for the first router-connected status of this instance.
     */
    private boolean hasLogWificonnected;

    public String getmDeviceDid() {
        return mDeviceDid;
    }

    public void setmDeviceDid(String mDeviceDid) {
        this.mDeviceDid = mDeviceDid;
    }

    /**
     * Did passed to the pre-bind query. It is replaced by the did the device reports in
     * onSendSSIDAndPassWd, which startSearchNewDevice then polls for.
     */
    private String mDeviceDid = "";

    public BleWuganProcess(ComboBleConfigListener comboBleConfigListener) {
        this.mComboListener = comboBleConfigListener;
    }

    @Override
    protected void writeLog(String content) {
        KLog.logDoing("Combo-Ble", "BleWuganProcess" + "=>" + content);
    }

    @Override
    protected void writeLog(String str, Object... args) {
        KLog.logDoing("Combo-Ble", "BleWuganProcess" + "=>" + str, args);
    }

    @Override
    public void init(Context context, List<ConfigTime> step, ConfigBuidler configBuidler) {
        // Base init runs first. Each timeout is replaced only when the builder gives a value above
        // zero; zero or a negative value keeps the current static value.
        super.init(context, step, configBuidler);
        if(configBuidler.getConnectDeviceTimeout() > 0){
            BLE_CONNECT_TIMEOUT = configBuidler.getConnectDeviceTimeout();
        }
        if(configBuidler.getSendSSIDAndPwdTimeout() > 0){
            BLE_NOTIFY_TIMEOUT = configBuidler.getSendSSIDAndPwdTimeout();
        }
        if(configBuidler.getPollDeviceTimeout() > 0){
            POLL_DEVICE_TIMEOUT = configBuidler.getPollDeviceTimeout();
        }
    }

    @Override
    protected void initStepTimeouts(List<ConfigTime> step) {

    }

    @Override
    protected void onTimeout() {
    }

    /**
     * Order matters here. The receiver is unregistered first. The connector is then restored, when
     * the listener asks to restore Wi-Fi, and released. After that all handler messages are
     * dropped so no pending timeout fires after destroy, and any device scan and Bluetooth search
     * are stopped.
     */
    @Override
    public void destroy() {
        super.destroy();
        unregisterReceiver();
        if (mBleComboConnector != null) {
            // With restore, release runs only inside the restore callback, after the restore
            // response arrives.
            if (mComboListener.isRestoreWifi()) {
                mBleComboConnector.restore(new ComboRestoreResponse() {
                    @Override
                    public void onResponse(int code) {
                        mBleComboConnector.release();
                    }
                });
            } else {
                mBleComboConnector.release();
            }
        }
        mHandler.removeCallbacksAndMessages(null);
        if (DeviceFinder.getInstance().isFindingNew()) {
            DeviceFinder.getInstance().stopScanNewDevice();
        }
        BluetoothDeviceSearch.getInstance().stopSearchBluetoothDevice();
    }

    /**
     * At the connect stage with no bind key yet, the pending connect timeout 125 is dropped, so
     * its handling never runs for a connect that did not start. Other stages only log.
     */
    public void onStepTimeOut(int nowIndex) {
        writeLog("onstageTimeout:" + nowIndex);

        if (nowIndex == CONNECT_INDEX) {
            if (TextUtils.isEmpty(mBindKey)) {
                getHandler().removeMessages(125);
            }
        }
    }

    @Override
    protected void handleConfigMessage(Message msg) {
        switch (msg.what) {
            // Both 112 and 114 are cleared so a queued duplicate does not run again. Only at the
            // DEVICE_CONNECT_WIFI stage does this stop the network binding and move on to passport
            // binding; at other stages it only notifies.
            case 112:
                mComboListener.notifyMessage(msg.what,null);
                writeLog(" handleMessage MSG_UPDATE_DEVICE_STATE");
                if(getHandler() != null){
                    getHandler().removeMessages(112);
                    getHandler().removeMessages(114);
                }
                if (mCurrentIndex == DEVICE_CONNECT_WIFI) {
                    onStopConnection();
                    mComboListener.onDeviceConnectWifiOK();
                    onScDeviceBindToPassport();
                }
                break;
            case 115:
                mComboListener.notifyMessage(msg.what,null);
                writeLog(" handleMessage MSG_DISCONNECT_TIME_OUT");
                onStopConnection();
                break;
            // The notify window ended without a final status. At the passport stage the flow keeps
            // waiting for the login result, which onActivityResult checks through isNotifyTimeOut.
            // Otherwise last errors 8, 10 and 11 end here with no state update. Any other value,
            // including -1 for none, posts 112 at once.
            case 127:
                mComboListener.notifyMessage(msg.what,null);
                writeLog(" handleMessage MSG_BLE_NOTIFY_TIME_OUT, current notifyStatus = " + mNotifyStatus);
                getHandler().removeMessages(127);
                isNotifyTimeOut = true;
                if (mCurrentIndex == SC_BIND_PASSPORT_INDEX) {
                    return;
                }
                release();
                if (mNotifyError == 8 || mNotifyError == 10 || mNotifyError == 11) {
                    return;
                }
                startUpdateDeviceState(0);
                return;
            // On connect timeout the listener receives the model and combo mac in the bundle, and
            // then the Bluetooth search is stopped.
            case 125:
                writeLog("handleConfigMessage :MSG_CONNECT_BLE_TIME_OUT");
                Bundle data = new Bundle();
                data.putString("model", mConfigBuidler.getModel());
                data.putString("mac", mComboAddress);
                mComboListener.notifyMessage(msg.what,data);
                BluetoothDeviceSearch.getInstance().stopSearchBluetoothDevice();
                release();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels pending state updates. When ApiHelper.IS_MARSHMALLOW is set, it also clears the
     * process network binding by passing null to bindProcessToNetwork, so process traffic goes
     * back to the default network.
     */
    public void onStopConnection() {
        writeLog(" onStopConnection");
        getHandler().removeMessages(112);
        getHandler().removeMessages(114);
        if (ApiHelper.IS_MARSHMALLOW) {
            Log.e("WifiSettingUap", "Bind Network to NULL");
            mConnectivityManager.bindProcessToNetwork(null);
        }
    }

    /**
     * Splits the raw scan record into advertisement items and returns the first one
     * MiotPacketParser turns into a packet, or null if none does. An exception while iterating or
     * parsing gives null, because the loop only continues while nothing has parsed yet. The
     * BleAdvertisement constructor sits outside the try.
     */
    public static MiotBleAdvPacket parseMiotBleAdvPacket(byte[] scanRecord) {
        MiotBleAdvPacket adv = null;
        BleAdvertisement ble = new BleAdvertisement(scanRecord);
        try {
            for (BleAdvertiseItem item : ble.getItems()) {
                adv = MiotPacketParser.parse(item);
                if (adv != null) {
                    break;
                }
            }
        } catch (Exception e) {
            // 解析异常，忽略
        }
        return adv;
    }

    /**
     * Log text for a notify status. Codes 5 and 9 both read as password error, and a code without
     * a case, such as 6 or 11, comes back as "unknown 6" or "unknown 11".
     */
    public static String getNotifyStatusString(int state) {
        switch (state) {
            case 0:
                return "NOTIFY_START";
            case 1:
                return "connecting router";
            case 2:
                return "router connected";
            case 3:
                return "server connected";
            case 4:
                return "unknown error";
            case 5:
            case 9:
                return "pwd error";
            case 8:
                return "cannot find router";
            case 10:
                return "weak wifi rssi";
            case 12:
                return "net work unavailable";
            case 16:
                return "device bind success";
            case 17:
                return "device bind failed";
        }
        return "unknown " + state;
    }

    /**
     * Skips the pre-bind query and goes straight to the login and bind key step.
     */
    public void startConnectWuganDirectly() {
        startConfigCombo(CONNECT_INDEX);
    }
    @Override
    public void sendCommand(int code, Bundle data) {
        int nowIndex = data.getInt("index", 0);
        switch (code) {
            case 0:
                mConnecting = true;
                startConfigCombo(nowIndex);
                break;
            case 8:
                startConfigCombo(nowIndex);
                break;
        }
    }

    /**
     * CHECK_CONFIRM_MESSAGE has no case, so index 2 does nothing. Stages 3 and 4 both resume from
     * the stored notify status.
     */
    private void startConfigCombo(int nowIndex) {
        writeLog("startConfigCombo" + nowIndex);
        switch (nowIndex) {
            case GET_CONFIRM_MESSAGE:
                getConfirmMessage();
                break;
            case CONNECT_INDEX:
                startConnect();
                break;
            case SEND_SSID_AND_PASSWD_INDEX:
            case DEVICE_CONNECT_WIFI:
                startSendConfigData();
                break;
            case SC_BIND_PASSPORT_INDEX:
                onScDeviceBindToPassport();
                break;
            case GET_NEW_DEVICE_INDEX:
                onStopConnection();
                mCurrentIndex = GET_NEW_DEVICE_INDEX;
                startSearchNewDevice();
                break;
        }
    }

    /**
     * Queries pre-bind info for mDeviceDid and keeps only the first entry of pre_bind_info_list as
     * mWuganBean. A pre-bound entry continues to CONNECT_INDEX. A non-pre-bound entry, a request
     * failure or a JSON error each report error 11. An empty list also ends as error 11, because
     * getJSONObject(0) throws JSONException.
     */
    private void getConfirmMessage() {
        DevicelibApi.queryPrebindInfo(mContext,mDeviceDid,new AsyncCallback<String, com.xiaomi.smarthome.frame.Error>() {
            @Override
            public void onSuccess(String confirmMessage) {
                writeLog("result: " + confirmMessage);
                try {
                    JSONObject object = new JSONObject(confirmMessage);
                    JSONArray array = object.getJSONArray("pre_bind_info_list");
                    mWuganBean = new BleWuganBean(array.getJSONObject(0));
                    if(mWuganBean.isPreBind()){
                        startConfigCombo(CONNECT_INDEX);
                    }else {
                        if (mComboListener != null) {
                            mComboListener.onError(11, new com.xiaomi.smarthome.frame.Error(11,"notPreBind"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (mComboListener != null) {
                        mComboListener.onError(11, e);
                    }
                }
            }

            @Override
            public void onFailure(com.xiaomi.smarthome.frame.Error error) {
                writeLog("error: " + error);
                if (mComboListener != null) {
                    mComboListener.onError(11, error);
                }
            }
        });
    }

    /**
     * Created lazily in startConnectToBle and released in destroy.
     */
    private BaseBleComboConnector mBleComboConnector;
    private BleWuganBean mWuganBean;
    /**
     * Mac of the device being configured, set when a send starts. It is also the key for the
     * disconnect receiver, disconnect calls and log pulls.
     */
    private String mComboAddress;
    /**
     * Send attempts since startConnectToBle reset the count to 0.
     */
    private int mConnetRetryTimes;
    private String mLoginUrl;
    private String mLoginPassportUrl = "";
    private int mCurrentIndex; // 记录当前连接状态
    /**
     * Set when the notify timeout fires and cleared on each successful send; onActivityResult
     * reads it after the system account request.
     */
    private boolean isNotifyTimeOut = false;

    /**
     * In login mode, login info is fetched first. The pair's first value is reported to the
     * listener as the login url, and the second is kept as the passport url for
     * buildConfiguration. The bind key is requested only after that succeeds; a failure reports
     * error 1.
     */
    private void startConnect() {
        if (mComboListener.isComboWithLogin()) {
            QuickConnectManager.getQuickConnectProvider().getLoginInfo(new ConfigAsyncCallback<Pair<String, String>, ConfigNetError>() {
                @Override
                public void onSuccess(Pair<String, String> loginUrl) {
                    mLoginUrl = loginUrl.first;
                    mLoginPassportUrl = loginUrl.second;
                    mComboListener.onLoginResult(mLoginUrl);
                    getBindKey(getBindKeyCallback);
                }

                @Override
                public void onFailure(ConfigNetError error) {
                    if (mComboListener != null) {
                        mComboListener.onError(1, error);
                    }
                }
            });
        } else {
            getBindKey(getBindKeyCallback);
        }
    }

    /**
     * Resets the stage to CONNECT_INDEX and the send retry count. The connector is created once,
     * and setmWuganBean is called only at creation. The connect timeout 125 is armed even when the
     * configured mac is empty and error 5 was reported, so the timeout handling still runs later.
     */
    public void startConnectToBle() {
        writeLog(" startConnectToBle");
        mCurrentIndex = 1;
        mConnetRetryTimes = 0;
        if (TextUtils.isEmpty(mBindKey)) {
            mComboListener.onError(3, null);
            return;
        }
        if (mBleComboConnector == null) {
            mBleComboConnector = new BleWuganConnector(this);
            ((BleWuganConnector) mBleComboConnector).setmWuganBean(mWuganBean);
        }

        if (!TextUtils.isEmpty(mConfigBuidler.getComboBleMac())) {
            mBleComboConnector.onSearchComboAddress(mConfigBuidler.getComboBleMac());
        } else {
            mComboListener.onError(5, null);
        }
        getHandler().sendEmptyMessageDelayed(125, BLE_CONNECT_TIMEOUT);
    }

    /**
     * Shared success path for both bind key routes: it stores the key, logs step 2 and starts the
     * BLE connection. A failure reports error 3.
     */
    private ConfigAsyncCallback<String, ConfigNetError> getBindKeyCallback = new ConfigAsyncCallback<String, ConfigNetError>() {
        @Override
        public void onSuccess(String bindKey) {
            mBindKey = bindKey;
            mComboListener.onGetBindKeySuccess(mBindKey);
            BleConfigStatus.addStepLog(2);
            startConnectToBle();
        }

        @Override
        public void onFailure(ConfigNetError error) {
            writeLog(" getBindKey failed");
            mComboListener.onError(3, null);
        }
    };

    /**
     * Adds step log 1, then requests a dynamic-did bind key for the model and user id. A null or
     * empty JSON answer is handled as a failure. A key index of "0" is stored as null, so
     * buildConfiguration sends no index; for example "0" gives null while "3" stays "3".
     */
    private void getBindKey(final ConfigAsyncCallback<String, ConfigNetError> callback) {
        BleConfigStatus.addStepLog(1);
        QuickConnectManager.getQuickConnectProvider().getBindKey4DynamicDid(mConfigBuidler.getModel(), String.valueOf(mConfigBuidler.getMiId()), new ConfigAsyncCallback<JSONObject, ConfigNetError>() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                writeLog(" getBindKeyX onSuccess");
                if (jsonObject == null || jsonObject.length() == 0) {
                    onFailure(null);
                    return;
                }
                mRelativeDidKeyTS = jsonObject.optLong("timestamp");
                String bindKey = jsonObject.optString("bindKey");
                String keyIndex = jsonObject.optString("bindKeyIndex");
                mRelativeDidKeyIndex = "0".equals(keyIndex) ? null : keyIndex;
                callback.onSuccess(bindKey);
            }

            @Override
            public void onFailure(ConfigNetError error) {
                writeLog(" getBindKeyX onFailure " + error);
                // The fallback runs only while mConnecting is set by command 0. The plain bind key
                // carries no timestamp or index, so both are cleared before it is passed on. When
                // mConnecting is false the failure ends here and callback is not called.
                if (mConnecting) {
                    //若连接状态还OK,就允许重试更新
                    requestBindKey(new ConfigAsyncCallback<String, ConfigNetError>() {
                        @Override
                        public void onSuccess(String bindKey) {
                            mRelativeDidKeyTS = 0;
                            mRelativeDidKeyIndex = null;
                            callback.onSuccess(bindKey);
                        }

                        @Override
                        public void onFailure(ConfigNetError error) {
                            callback.onFailure(error);
                        }
                    }, BIND_KEY_RETRY_COUNT);
                }
            }
        });
    }

    /**
     * Retries by recursion, with retryCount one lower each time. When the count reaches 0, a
     * non-empty String local bind key from the builder is used instead. Without one, error 3 goes
     * straight to the listener and callback.onFailure is not called.
     */
    private void requestBindKey(final ConfigAsyncCallback<String, ConfigNetError> callback,
                                final int retryCount) {
        QuickConnectManager.getQuickConnectProvider().getBindKey(new ConfigAsyncCallback<String, ConfigNetError>() {
            @Override
            public void onSuccess(String bindKey) {
                writeLog("getBindKey onSuccess");
                callback.onSuccess(bindKey);
            }

            @Override
            public void onFailure(ConfigNetError error) {
                writeLog("getBindKey onFailure, code %d,msg %s",
                        error.getCode(),
                        error.getDetail());
                if (retryCount == 0) {
                    Object obj = mConfigBuidler.getLocalBindkey();
                    if (obj != null && obj instanceof String && !TextUtils.isEmpty((String) obj)) {
                        writeLog("getBindKey from local success");
                        callback.onSuccess((String) obj);
                        return;
                    }
                    mComboListener.onError(3, null);
                    return;
                }
                requestBindKey(callback, retryCount - 1);
            }
        });
    }

    @Override
    public void onSearchComboAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            writeLog("onSearchComboAddress mac is empty! ");
            // Replaces the pending connect timeout with an immediate one so its cleanup runs now.
            // When none is pending, the timeout has already fired or been cancelled and is not
            // repeated.
            if (getHandler().hasMessages(125)) {
                getHandler().removeMessages(125);
                getHandler().sendEmptyMessage(125);
            }
            mComboListener.onError(6, null);
            return;
        }

        int authMode = 0;
        boolean supportBeacon = true;
        byte[] advData = mComboListener.getScanRecord(address);
        if (advData != null) {
            MiotBleAdvPacket packet = parseMiotBleAdvPacket(advData);
            if (packet != null && packet.frameControl != null) {
                authMode = packet.frameControl.authMode;
                supportBeacon = BluetoothApi.isBeaconProtocolSupported(packet.frameControl.version);
            }
        }

        // Only auth modes 0 and 2 with a supported beacon version are sent. Without login, mode 0
        // sends with the flag true and mode 2 with false. Login mode always sends false.
        if ((authMode == 0 || authMode == 2) && supportBeacon) {
            mComboAddress = address;
            // Counted before the send, so the first attempt makes it 1.
            mConnetRetryTimes++;
            BleComboConfiguration c = buildConfiguration();
            if (mComboListener != null) {
                mComboListener.onStartConnectBle(mComboAddress);
            }
            if (mComboListener.isComboWithLogin()) {
                mBleComboConnector.sendSSIDAndPassWd(false, c);
            } else {
                mBleComboConnector.sendSSIDAndPassWd(authMode == 0, c);
            }
        } else {
            writeLog(" don't support authMode = " + authMode);
            if (getHandler().hasMessages(125)) {
                getHandler().removeMessages(125);
                getHandler().sendEmptyMessage(125);
            }
            mComboListener.onError(2, null);
        }
    }

    @Override
    public void onBleConnected(int code) {
        writeLog("onBleConnected " + code);
        mComboListener.onConnectBleResult(code);
        if (code == 0) {
            mCurrentIndex = SEND_SSID_AND_PASSWD_INDEX;
        }
    }
    @Override
    public void onSendSSIDAndPassWd(int code, String firmware, String deviceDid) {
        writeLog(" onSendSSIDAndPassWd code = " + code + ", firmwareVersion = " + firmware + ", deviceDid = " + deviceDid);
        // The reported did replaces mDeviceDid, and mNotifyError resets for every result.
        mDeviceDid = deviceDid;
        mComboListener.onSendPwdAndPwdResult(code, firmware, deviceDid);
        mNotifyError = -1;
        // On success the connect timeout is swapped for the notify timeout. The disconnect
        // receiver is registered, notify is opened, and the stage becomes DEVICE_CONNECT_WIFI
        // before startSendConfigData reads the stored notify status. Nothing happens if the
        // process has already finished.
        if (code == 0) {
            if (mIsFinished) {
                return;
            }

            if (mContext != null) {
                IntentFilter filter = new IntentFilter("com.xiaomi.smarthome.bluetooth.connect_status_changed");
                mContext.registerReceiver(mBluetoothReceiver, filter);
            }
            getHandler().removeMessages(125);
            mBleComboConnector.openComboNotify();
            isNotifyTimeOut = false;
            mCurrentIndex = DEVICE_CONNECT_WIFI;
            startSendConfigData();
            getHandler().sendEmptyMessageDelayed(127, BLE_NOTIFY_TIMEOUT);
        } else if (code == -6 && mConnetRetryTimes <= BLE_CONNECT_RETRY_TIMES) {
            if (mIsFinished) {
                return;
            }
            BluetoothApi.disconnect(mComboAddress, 0);
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onSearchComboAddress(mComboAddress);
                }

            }, 3000L);
        } else {
            // The failure is reported only while 125 is pending, so a connect that already timed
            // out is not reported again. For -6 the device is disconnected and the timeout
            // handling runs after 2000 ms; for other codes it runs at once.
            if (getHandler().hasMessages(125)) {
                getHandler().removeMessages(125);
                mComboListener.onError(7, code);
                if (code == -6) {
                    BluetoothApi.disconnect(mComboAddress, 0);
                    getHandler().sendEmptyMessageDelayed(125, 2 * 1000L);
                } else {
                    getHandler().sendEmptyMessage(125);
                }
            }
        }
    }

    /**
     * Registered after a successful send. For the combo mac, connect status 32 is treated as a
     * disconnect: the notify timeout is cancelled, a state update is posted at once, and then the
     * listener is told. A missing status extra reads as 5 and is ignored.
     */
    private BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            String mac = intent.getStringExtra("key_device_address");
            int connectStatus = intent.getIntExtra("key_connect_status", 5);
            if ("com.xiaomi.smarthome.bluetooth.connect_status_changed".equalsIgnoreCase(action) && TextUtils.equals(mac, mComboAddress)) {
                if (connectStatus == 32) {
                    writeLog(" disconnect mac = " + BluetoothMyLogger.getBase64(mComboAddress));
                    getHandler().removeMessages(127);
                    startUpdateDeviceState(0);
                    mComboListener.receiveBleDisconnect(mConfigBuidler.getModel(),mComboAddress);
                }
            }
        }
    };


    /**
     * Swallows the exception Android throws for a receiver that is not registered. This matters
     * because destroy and the error path may both call this method, and registration happens only
     * after a successful send.
     */
    private void unregisterReceiver() {
        try {
            if (mContext != null) {
                mContext.unregisterReceiver(mBluetoothReceiver);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Login mode waits for passport auth; otherwise the flow goes straight to polling for the new
     * device.
     */
    private void onScDeviceBindToPassport() {
        writeLog(" onScDeviceBindToPassport isScComboWithLogin = " + mComboListener.isComboWithLogin());
        if (mComboListener.isComboWithLogin()) {
            mCurrentIndex = SC_BIND_PASSPORT_INDEX;
            mComboListener.startPassportAuth();
        } else {
            mCurrentIndex = GET_NEW_DEVICE_INDEX;
            startSearchNewDevice();
        }
    }

    @Override
    public void onNotifyStatus(int state) {
        mNotifyStatus = state;
        if (!getHandler().hasMessages(127)) {
            return;
        }

        writeLog(" onNotifyStatus " + getNotifyStatusString(state) + ", current index = " + mCurrentIndex);
        if (state >= 4 && state != 6) {
            mNotifyError = state;
        }
        mComboListener.notifyBleStatus(state);
        switch (state) {
            case 2: // router connected
                if (!hasLogWificonnected) {
                    BleConfigStatus.addStepLog(9);
                    hasLogWificonnected = true;
                }
                // In login mode, router connected starts passport auth. It does so only once,
                // since the stage then leaves DEVICE_CONNECT_WIFI.
                if (mComboListener.isComboWithLogin() && mCurrentIndex == DEVICE_CONNECT_WIFI) {
                    mComboListener.onDeviceConnectWifiOK();
                    mCurrentIndex = SC_BIND_PASSPORT_INDEX;
                    mComboListener.startPassportAuth();
                }
                break;
            case 3: // server connected
                // In login mode, server connected is ignored except for models with the prefix
                // checked here. For those models, and without login, the window closes and a state
                // update is posted. That update moves on to binding only if the stage is still
                // DEVICE_CONNECT_WIFI.
                if (mComboListener.isComboWithLogin() && !mConfigBuidler.getModel().startsWith("xiaomi.wifispeaker.")) {
                    break;
                }
                if (mCurrentIndex == SC_BIND_PASSPORT_INDEX) {
                    mComboListener.onBindPassportSuccess();
                }
                release();
                getHandler().removeMessages(127);
                startUpdateDeviceState(0);
                break;
            // Unknown status and password status 5 close the window and report error 4 without
            // calling release.
            case 4: // unknown error
            case 5: // pwd error
                unregisterReceiver();
                getHandler().removeMessages(127);
                mComboListener.onError(4, null);
                break;
            // Status 6 matters only at the passport stage, where it counts as bind success and
            // starts the poll.
            case 6:
                if (mCurrentIndex == SC_BIND_PASSPORT_INDEX) {
                    mComboListener.onBindPassportSuccess();
                    mCurrentIndex = GET_NEW_DEVICE_INDEX;
                    startSearchNewDevice();
                }
                break;
            case 9: // pwd error
                getHandler().removeMessages(127);
                release();
                mComboListener.onError(8, null);
                break;
            case 12: // network unavailable
                getHandler().removeMessages(127);
                release();
                mComboListener.onError(9, null);
                break;
            case 16: // device bind success
                // Passes 2000 ms to changeFastIntervalWhenPolling on the device finder.
                DeviceFinder.getInstance().changeFastIntervalWhenPolling(2000);
                break;
            default:
                break;
        }
    }

    /**
     * Starts a device log pull only when the cache marks the combo mac as supporting it, Bluetooth
     * is enabled and the device is connected; it returns whether the pull started. The log goes to
     * logs/device/<model>_<yyyy-MM-dd>.txt under the app's external files directory.
     */
    public boolean pullDeviceLogs() {
        final String address = mComboAddress;
        boolean isSupport = BluetoothCache.isSupportPollDeviceLog(address,false) && BluetoothUtils.isBluetoothEnabledInKuailian()
                && BluetoothUtils.isBleDeviceConnected(address);

        writeLog(String.format("force pulling log start %s, %s, %s ",
                BluetoothCache.isSupportPollDeviceLog(address,false),
                BluetoothUtils.isBluetoothEnabledInKuailian(),
                BluetoothUtils.isBleDeviceConnected(address)
                ));

        if (isSupport) {
            File files = mContext.getExternalFilesDir("logs");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String filePath = mConfigBuidler.getModel() + "_" + df.format(new Date());

            filePath += ".txt";
            filePath = files.getAbsolutePath() + "/" + "device/" + filePath;
            mBleComboConnector.pullDeviceLog(filePath, new IBleResponse() {
                @Override
                public void onResponse(int code, Bundle data) throws RemoteException {
                    writeLog("pullDeviceLog onResponse, code=" + code);

                    final String action = "com.xiaomi.smarthome.combo.pull.device.log.changed";
                    Intent intent = new Intent(action);
                    intent.putExtra("model", mConfigBuidler.getModel());
                    intent.putExtra("resultCode", code);
                    if (data != null) {
                        intent.putExtra("data", data);
                    }

                    // Code 100 or any negative code clears the log-pull support flag for this mac.
                    // Every response is still broadcast with the model, result code and any data.
                    if(code == 100||code<0){
                        BluetoothCache.setSupportPollDeviceLog(mComboAddress,false);
                        release();
                    }
                    BluetoothUtils.sendBroadcast(intent);
                }


                @Override
                public IBinder asBinder() {
                    return null;
                }
            });
        }

        writeLog("trigger pullDeviceLog, isSupport=" + isSupport);
        return isSupport;
    }

    /**
     * Called when the notify or connect timeout fires, on server connected, on password status 9
     * and network unavailable, and when a log pull ends with 100 or a negative code.
     */
    void release() {
        BluetoothCache.isSupportPollDeviceLog(mComboAddress,false);
    }

    /**
     * Posts 112 after timeoutDelay ms. Every caller passes 0, so the update runs on the handler's
     * next turn.
     */
    private void startUpdateDeviceState(long timeoutDelay) {
        if(getHandler()!=null){
            getHandler().sendEmptyMessageDelayed(112, timeoutDelay);
        }

    }

    public void setCurrentIndex(int currentIndex) {
        mCurrentIndex = currentIndex;
    }

    public int getCurrentIndex() {
        return mCurrentIndex;
    }

    /**
     * 根据combo蓝牙mac和combo key来计算出AP名称
     */
    public String getApSSID(String mac) {
        // Keeps the first 12 characters of the mac and appends the 4-character combo key split by
        // a colon. For example, mac AA:BB:CC:DD:EE:FF with key 1234 gives AA:BB:CC:DD:12:34. A key
        // that is empty or not 4 long gives null. A null or shorter mac throws inside the try and
        // gives an empty string.
        String androidNum = mConfigBuidler.getComboKey();
        if (TextUtils.isEmpty(androidNum) || androidNum.length() != 4) {
            return null;
        }
        String apName = "";
        try {
            //前12位
            String first12 = mac.substring(0, 12);
            apName = first12 + androidNum.substring(0, 2) + ":" + androidNum.substring(2, 4);

        } catch (Exception e) {
            // ignore
        }
        return apName;
    }

    protected void startSearchNewDevice() {
        // Closes the notify window, then polls by the derived AP name, the did the device
        // reported, the bind key and the model.
        getHandler().removeMessages(127);
        String bssid = getApSSID(mComboAddress);
        writeLog(" scanNewDevice bssid = " + bssid + ", mDeviceDid = " + mDeviceDid + ", mBindKey empty = " + TextUtils.isEmpty(mBindKey));
        if (mPollDeviceParams == null) {
            mPollDeviceParams = new PollDeviceParams(bssid, mDeviceDid, mBindKey, mConfigBuidler.getModel());
        } else {
            mPollDeviceParams.update(bssid, mDeviceDid, mBindKey,mConfigBuidler.getModel());
        }
        mComboListener.onStartPollNewDevice();
        // The new device scan runs for POLL_DEVICE_TIMEOUT ms.
        DeviceFinder.getInstance().scanNewDevice(mPollDeviceParams, POLL_DEVICE_TIMEOUT, mComboListener.getPollDeviceCallback());

    }

    private void startSendConfigData() {
        // Resumes from the last notify status. Status 0 means no progress yet, so only the stage
        // is set, and 4 restarts the connector. Status 3 is replayed at once, and other statuses
        // are replayed only while the device is still connected; otherwise the window closes and a
        // state update is posted. The timeout is armed before each replay because onNotifyStatus
        // ignores statuses while 127 is not pending.
        if (mNotifyStatus == 0) {
            mCurrentIndex = DEVICE_CONNECT_WIFI;
        } else if (mNotifyStatus == 4) {
            retryComboConnect();
        } else if (mNotifyStatus == 3) {
            getHandler().sendEmptyMessageDelayed(127, BLE_NOTIFY_TIMEOUT);
            onNotifyStatus(mNotifyStatus);
        } else {
            if (BluetoothUtils.isBleDeviceConnected(mComboAddress)) {
                getHandler().sendEmptyMessageDelayed(127, BLE_NOTIFY_TIMEOUT);
                onNotifyStatus(mNotifyStatus);
            } else {
                getHandler().removeMessages(127);
                startUpdateDeviceState(0);
            }
        }
    }

    private void retryComboConnect() {
        // Resets the stored status to 0 so a later startSendConfigData does not retry again. It
        // then restarts the connector, clears both timeouts and opens a fresh notify window.
        writeLog(" retryComboConnect");
        mNotifyStatus = 0;
        mBleComboConnector.retryConnect();
        getHandler().removeMessages(125);
        getHandler().removeMessages(127);
        mBleComboConnector.openComboNotify();
        getHandler().sendEmptyMessageDelayed(127, BLE_NOTIFY_TIMEOUT);
    }

    private BleComboConfiguration buildConfiguration() {
        // Collects everything the connector sends. After the plain bind key fallback the timestamp
        // is 0 and the key index is null, and the passport url stays empty unless login info was
        // fetched.
        BleComboConfiguration configuration = new BleComboConfiguration();
        configuration.setBindKey(mBindKey);
        configuration.setBindKeyTimeStamp(mRelativeDidKeyTS);
        configuration.setBindKeyIndex(mRelativeDidKeyIndex);
        configuration.setSsid(mConfigBuidler.getSsid());
        configuration.setPwd4ssid(mConfigBuidler.getPasswd());
        configuration.setConfigType(mConfigBuidler.getConfigType());
        configuration.setCountryCode(mConfigBuidler.getCountryCode());
        configuration.setCountryDomain(mConfigBuidler.getCountryDomain());
        configuration.setUserId(String.valueOf(mConfigBuidler.getMiId()));
        configuration.setPassportUrl(mLoginPassportUrl);
        configuration.setTimeZone(mConfigBuidler.getTimeZone());
        configuration.setLnType(mConfigBuidler.getLnType());
        // The wugan random key and confirm message are set only when a pre-bind bean exists.
        if (mWuganBean != null) {
            configuration.setWuganRandomKey(mWuganBean.getRandom());
            configuration.setWuganConfirmMessage(mWuganBean.getConfirmMessage());
        }
        return configuration;
    }

    public void setWuganBean(BleWuganBean wuganBean) {
        this.mWuganBean = wuganBean;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful login result (request 100, RESULT_OK and login_result true) reports bind
        // success only at the passport stage, but starts the poll at any stage. After the system
        // account request (0x65, which is 101), the poll starts only if the notify window has
        // already timed out.
        if (requestCode == REQUEST_CODE_SC_LOGIN && resultCode == Activity.RESULT_OK) {
            boolean loginResult = data.getBooleanExtra("login_result", false);
            writeLog(" onActivityResult login_result = " + loginResult);
            if (loginResult) {
                if (mCurrentIndex == SC_BIND_PASSPORT_INDEX) {
                    mComboListener.onBindPassportSuccess();
                }
                mCurrentIndex = GET_NEW_DEVICE_INDEX;
                startSearchNewDevice();
            }
        } else if (requestCode == REQUEST_CODE_SYSTEM_ACCOUNT) {
            writeLog(" onActivityResult REQUEST_CODE_SYSTEM_ACCOUNT");
            if (isNotifyTimeOut) {
                mCurrentIndex = GET_NEW_DEVICE_INDEX;
                startSearchNewDevice();
            }
        }
    }

    public boolean isNotifyTimeout() {
        return isNotifyTimeOut;
    }
}
