/*
 * Provides a base for BLE combo connectors that hands results to a ComboConnectResponse on the
 * main thread. Each on* helper captures its arguments, records state where it keeps any, and posts
 * a Runnable to a main-looper Handler, so listener calls run on the main thread in the order they
 * were posted. The interface operations do nothing here, and release() drops callbacks still
 * queued.
 */
package com.xiaomi.smarthome.domain.process.ble.connector;

import android.net.wifi.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.core.server.internal.bluetooth.wugan.BleWuganBean;
import com.xiaomi.smarthome.domain.log.KLog;
import com.xiaomi.smarthome.domain.process.ble.BleComboConfiguration;

public class BaseBleComboConnector implements IBleComboConnector {

    /**
     * Receives every posted callback; it is used inside the runnables without a null check, so a
     * null response throws when a callback runs.
     */
    protected ComboConnectResponse mResponse;
    /**
     * Bound to the main looper, so callbacks reach the listener on the main thread whichever
     * thread calls the on* helpers.
     */
    protected Handler mHandler;
    protected String mComboAddress;
    /**
     * Last status passed to onNotifyStatus, written on the calling thread.
     */
    protected int mNotifyStatus;

    protected BleWuganBean mWuganBean;


    public BleWuganBean getmWuganBean() {
        return mWuganBean;
    }

    public void setmWuganBean(BleWuganBean mWuganBean) {
        this.mWuganBean = mWuganBean;
    }

    public static final int NOTIFY_START = 0;
    public static final int NOTIFY_CONNECTING_ROUTER = 1;
    public static final int NOTIFY_ROUTER_CONNECTED = 2;
    public static final int NOTIFY_SERVER_CONNECTED = 3;
    public static final int NOTIFY_UNKNONW_ERROR = 4;
    public static final int NOTIFY_AUTHENTICATION_ERROR = 5;
    public static final int NOTIFY_PASSPORT_AUTH_SUCCESS = 6;



    private static final String TAG = "BaseBleComboConnector";

    /**
     * The Handler uses the main looper explicitly, so a connector can be built on any thread.
     */
    protected BaseBleComboConnector(ComboConnectResponse response) {
        mResponse = response;
        mHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void openComboNotify() {

    }

    @Override
    public void closeComboNotify() {

    }

    @Override
    public void restore(ComboRestoreResponse response) {

    }

    @Override
    public void searchComboAddress(ScanResult result) {

    }

    @Override
    public void sendSSIDAndPassWd(boolean withRepley, BleComboConfiguration configuration) {

    }

    @Override
    public boolean pullDeviceLog(String logType, final IBleResponse response) {
        return false;
    }

    @Override
    public void retryConnect() {

    }

    /**
     * Prefixes the format with the class name and logs it under the "Combo-Ble" tag.
     */
    protected static void writeLog(String format, Object... data) {
        KLog.logDoing("Combo-Ble", "BaseBleComboConnector=>" + format, data);
    }

    @Override
    public void release() {
        // A null token matches everything, so all queued callbacks are removed; later on* calls
        // still post new ones.
        mHandler.removeCallbacksAndMessages(null);
    }

    protected void onBleConnected(final int result) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResponse.onBleConnected(result);
            }
        });
    }

    public void onSearchComboAddress(final String address) {
        // Stored before posting, so the address is already set when the listener runs.
        mComboAddress = address;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResponse.onSearchComboAddress(address);
            }
        });
    }

    protected void onSendSSIDAndPassWd(final int result, final String wifiVersion, final String uid) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResponse.onSendSSIDAndPassWd(result, wifiVersion, uid);
            }
        });
    }

    protected void onNotifyStatus(final int status) {
        // Recorded right away on the caller's thread, ahead of the posted listener call.
        mNotifyStatus = status;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mResponse.onNotifyStatus(status);
            }
        });
    }
}
