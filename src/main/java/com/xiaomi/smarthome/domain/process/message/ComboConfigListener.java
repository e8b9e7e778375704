/*
 * Defines the callback contract for a combo configuration flow. Some methods push progress and
 * errors to the host, such as bind key, BLE and AP events, polling start and BLE status. Others
 * pull state from the host: the connecting and paused flags, the Wi-Fi scan result, a BLE
 * advertising packet, the poll callback and the AP password.
 */
package com.xiaomi.smarthome.domain.process.message;

import android.net.wifi.ScanResult;
import android.os.Message;

import com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon.MiotBleAdvPacket;
import com.xiaomi.smarthome.domain.poll.DeviceFinderCallback;

public interface ComboConfigListener {
    /**
     * Error code constants; interface fields are implicitly public static final.
     */
    static final int CONNECT_BLE_FAIL_HAS_TIME_OUT_MESSAGE = 7;
    static final int GET_BIND_KEY_FAIL = 3;
    static final int SCAN_RESULT_IS_NULL = 4;
    static final int COMBO_BLE_AUTH_FAIL = 8;
    static final int COMBO_BLE_CONNECT_NETWORK_FAIL = 9;
    static final int MI_NOT_LOGGED_IN = 10;
    static final int NETWORK_UNAVAILABLE = 11;

    void onGetBindKeySuccess(String bindKey);

    /**
     * errorMessage is typed as Object, so callers may pass any value.
     */
    void onError(int code, Object errorMessage);

    void onBleDisconnect(String address);

    void onApConnected();

    void onStartConnectionAsso();

    /**
     * scanThenConnect tells the host whether the connection is made after a scan.
     */
    void onStartConnectBle(String address, boolean scanThenConnect);

    void onSearchComboAddress(String address);

    void onStartSearchComboAddress();

    void onConnectBleResult(int status, String addr, String message);

    void onGetTokenSuccess(long miId);

    void onStartConnectToDeviceAp();

    void onConnectApSuccess();

    boolean isConnecting();

    boolean isHanntoPrinter();

    boolean isIgnoreNetworkChanged();

    boolean isPaused();

    ScanResult getWifiScanResult();

    MiotBleAdvPacket getMiotBleAdvPacket(String mac);

    /**
     * Passes an Android Message through to the host's handling.
     */
    void notifyHandleMessage(Message msg);

    DeviceFinderCallback getPollDeviceCallback();

    void onStartPollDeviceFromServer();

    void onBleNotifyStatus(int status);

    /**
     * Supplies the password used when joining an AP.
     */
    String getConnectApPwd();
}
