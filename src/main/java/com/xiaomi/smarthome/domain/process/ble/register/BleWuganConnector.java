/*
 * Runs Wi-Fi provisioning for a BLE combo device. It resolves the device's Bluetooth address from
 * a Wi-Fi scan result, connects through an IBleFastConnector to send the network credentials, and
 * passes status bytes from the Wi-Fi status characteristic to the base class. mComboAddress is
 * used by the connector, the notify calls and the broadcast filter; searchComboAddress sets it
 * when its lookup succeeds. release() clears mIsValid and sendSSIDAndPassWd sets it again, and
 * connection callbacks that arrive while it is false are dropped. pullDeviceLog and retryConnect
 * use the fast connector without a null check, so sendSSIDAndPassWd must have run first.
 */
package com.xiaomi.smarthome.domain.process.ble.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.core.server.internal.bluetooth.BluetoothApi;
import com.xiaomi.smarthome.core.server.internal.bluetooth.ComboDeviceManager;
import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache;
import com.xiaomi.smarthome.core.server.internal.device.BluetoothDeviceSearch;
import com.xiaomi.smarthome.domain.process.ble.BleComboConfiguration;
import com.xiaomi.smarthome.domain.process.ble.connector.BaseBleComboConnector;
import com.xiaomi.smarthome.domain.process.ble.connector.ComboConnectResponse;
import com.xiaomi.smarthome.domain.process.ble.connector.ComboRestoreResponse;
import com.xiaomi.smarthome.infrastruction.ble.BLEBytesWriter;
import com.xiaomi.smarthome.infrastruction.utils.ByteUtils;
import com.xiaomi.smarthome.library.bluetooth.BleConnectOptions;
import com.xiaomi.smarthome.library.bluetooth.BluetoothConstants;
import com.xiaomi.smarthome.library.bluetooth.IBleSecureConnectResponse;
import com.xiaomi.smarthome.library.bluetooth.connect.BleConnectManager;
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothUtils;
import com.xiaomi.smarthome.library.common.util.Task;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class BleWuganConnector extends BaseBleComboConnector {

    /**
     * 通知状态：连接路由器
     */
    public static final int NOTIFY_CONNECTING_ROUTER    = 1;
    /**
     * 通知状态：路由器已连接
     */
    public static final int NOTIFY_ROUTER_CONNECTED     = 2;
    /**
     * 通知状态：服务器已连接
     */
    public static final int NOTIFY_SERVER_CONNECTED     = 3;
    /**
     * 通知状态：未知错误
     */
    public static final int NOTIFY_UNKNONW_ERROR        = 4;

    /**
     * 通知状态：认证错误
     */
    public static final int NOTIFY_AUTHENTICATION_ERROR = 5;

    /**
     * 通知状态：passport认证成功
     */
    public static final int NOTIFY_PASSPORT_AUTH_SUCCESS= 6;

    /**
     * 通知状态：开始
     */
    public static final int NOTIFY_START                = 0;

    /**
     * Created on the first sendSSIDAndPassWd and then kept, so later calls reuse the address and
     * configuration from that first call.
     */
    private IBleFastConnector mBleFastConnector;

    private NotifyReceiver mReceiver;

    /**
     * Retry budget, reset to 1 per sendSSIDAndPassWd; a budget of 1 gives two attempts: the first
     * doConnect takes it from 1 to 0, the reconnect takes it from 0 to -1, and any further call
     * returns at once.
     */
    private int            mRetryConnectTimes = 1;
    private BleConnectOptions mConnectOptions;
    /**
     * Cleared by release so that late callbacks and the delayed reconnect do nothing.
     */
    private boolean mIsValid = true;

    public BleWuganConnector(ComboConnectResponse response) {
        super(response);
        // One connect retry with a 35 s timeout and one service-discovery retry with a 10 s
        // timeout, shared by every attempt.
        mConnectOptions = new BleConnectOptions.Builder()
                .setConnectRetry(1)
                .setConnectTimeout(35 * 1000)
                .setServiceDiscoverRetry(1)
                .setServiceDiscoverTimeout(10 * 1000)
                .build();
    }

    @Override
    public void searchComboAddress(final ScanResult scanResult) {
        super.searchComboAddress(scanResult);
        BluetoothDeviceSearch.getInstance().stopSearchBluetoothDevice();

        // With no future there is nothing to wait on, so a null address is reported at once on the
        // calling thread.
        final Future<String> future = ComboDeviceManager.searchComboDeviceAsync(scanResult);
        if (future == null) {
            onSearchComboAddress(null);
            return;
        }

        // future.get() blocks, so the wait runs on the AsyncTask thread pool instead of the
        // caller's thread.
        Task.execute(new Task() {
            @Override
            public void doInBackground() {
                // If the lookup is interrupted or fails, the empty string is reported and
                // mComboAddress keeps its previous value; a null result is also reported as null
                // without changing it.
                String deviceAddress = "";
                try {
                    deviceAddress = future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(deviceAddress)) {
                    writeLog("searchComboAddress mac address not empty");
                    mComboAddress = deviceAddress;
                }
                onSearchComboAddress(deviceAddress);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void release() {
        super.release();
        // Clearing the flag before disconnecting makes pending connect callbacks return without
        // acting.
        mIsValid = false;
        closeComboNotify();
        BleConnectManager.getInstance().disconnect(mComboAddress);
    }

    @Override
    public void sendSSIDAndPassWd(final boolean hasRemoveDevice, BleComboConfiguration configuration) {
        super.sendSSIDAndPassWd(hasRemoveDevice, configuration);
        mIsValid = true;
        if (mBleFastConnector == null) {
            // The random key and confirm message from getmWuganBean go into the configuration
            // before the connector is built from it, and only on first creation.
            configuration.setWuganRandomKey(getmWuganBean().getRandom());
            configuration.setWuganConfirmMessage(getmWuganBean().getConfirmMessage());
            mBleFastConnector = new WuganBleStandardAuthFastConnector(mComboAddress, configuration);
        }
        // Each credential send gets a fresh budget, even after an earlier run used it up.
        mRetryConnectTimes = 1;
        doConnect();
    }

    private void doConnect() {
        // Reached with -1 only after both attempts, so a third connect is never started.
        if (mRetryConnectTimes < 0) {
            writeLog("doConnect return, retryConnectTimes = " + mRetryConnectTimes);
            return;
        }
        mRetryConnectTimes--;
        mBleFastConnector.connect(mConnectOptions, new IBleSecureConnectResponse() {

            @Override
            public void onAuthResponse(int code, Bundle data) {

            }

            @Override
            public void onBindResponse(int code, Bundle data) {

            }

            @Override
            public void onConnectResponse(int code, Bundle data) {
                if (!mIsValid) {
                    return;
                }
                // The connect code is passed on unchanged; the provisioning result comes later in
                // onLastResponse.
                onBleConnected(code);
            }

            @Override
            public void onLastResponse(int code, Bundle data) {
                // 这个回调 ，主要用于接收处理wugan配置wifi network的结果
                if (!mIsValid) {
                    return;
                }
                // On these two codes, while retry budget is left, the result is not reported. All
                // devices are disconnected and a reconnect runs after 3 s, using up the retry budget.
                if ((code == -6 || code == -13) && mRetryConnectTimes >= 0) {
                    // 断开所有设备，延时后重连
                    BleConnectManager.getInstance().disconnectAllDevices();
                    // The runnable checks mIsValid again because release may run during the 3000
                    // ms wait. Example: the first attempt ends with -6 and the budget is at 0, so
                    // it reconnects. If the second attempt also ends with -6, the budget is at -1
                    // and the code is reported.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsValid) {
                                return;
                            }
                            doConnect();
                        }
                    }, 3000);
                    return;
                }
                // Bundle.getString gives null for a missing key, so version can become null, while
                // deviceId stays empty unless key_device_did is present.
                String version = "";
                String deviceId = "";
                if (data != null) {
                    version = data.getString("key_version");
                    if (data.containsKey("key_device_did")) {
                        deviceId = data.getString("key_device_did");
                    }
                }
                onSendSSIDAndPassWd(code, version, deviceId);
            }
        });
    }

    @Override
    public boolean pullDeviceLog(String filePath, IBleResponse response) {
        // Command 10 is sent only when the cache reports support; on false nothing is sent and the
        // response is never called.
        boolean isSupport = BluetoothCache.isSupportPollDeviceLog(mComboAddress, false);
        if (isSupport) {
            Bundle bundle = new Bundle();
            bundle.putString("logFilePath", filePath);
            mBleFastConnector.sendCommand(10, bundle, response);
        }
        return isSupport;
    }

    @Override
    public void openComboNotify() {
        super.openComboNotify();
        writeLog("openComboNotify");
        // The receiver is registered before notify is enabled, so status changes that arrive right
        // after enabling find a listener.
        registerBleReceiver();
        // The result of enabling notify is ignored.
        BluetoothApi.notify(mComboAddress, BluetoothConstants.MISERVICE, BluetoothConstants.CHARACTER_WIFISTATUS, new IBleResponse() {
            @Override
            public IBinder asBinder() {
                return null;
            }

            @Override
            public void onResponse(int code, Bundle data) throws RemoteException {

            }
        });
    }

    @Override
    public void closeComboNotify() {
        super.closeComboNotify();
        writeLog("closeComboNotify");
        unregisterBleReceiver();
        BluetoothApi.unnotify(mComboAddress, BluetoothConstants.MISERVICE, BluetoothConstants.CHARACTER_WIFISTATUS);
    }

    private void registerBleReceiver() {
        // The null guard keeps repeated opens to a single receiver; unregistering sets it back to
        // null so a later open registers again.
        if (mReceiver == null) {
            mReceiver = new NotifyReceiver();
            IntentFilter filter = new IntentFilter("com.xiaomi.smarthome.bluetooth.character_changed");
            filter.addAction("com.xiaomi.smarthome.bluetooth.connect_status_changed");
            BluetoothUtils.registerReceiver(mReceiver, filter);
        }
    }

    private void unregisterBleReceiver() {
        if (mReceiver != null) {
            BluetoothUtils.unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void retryConnect() {
        super.retryConnect();
        // The write result is ignored, so a failed retry command is not reported.
        mBleFastConnector.sendRetryCommand(new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void value) {
            }
        });
    }

    @Override
    public void restore(final ComboRestoreResponse response) {
        super.restore(response);
        // With no connector the method returns without calling the response.
        if (mBleFastConnector == null) {
            return;
        }
        mBleFastConnector.sendRestoreCommand(new BLEBytesWriter.BLEBytesWriteResponse() {
            @Override
            public void onResponse(int code, Void value) {
                if (response != null) {
                    response.onResponse(code);
                }
            }
        });
    }

    private class NotifyReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String deviceAddress = intent.getStringExtra("key_device_address");
            // Broadcasts for other devices are ignored; addresses are compared case-insensitively.
            if (TextUtils.isEmpty(deviceAddress) || !deviceAddress.equalsIgnoreCase(mComboAddress)) {
                return;
            }
            final String action = intent.getAction();

            // Only character-changed broadcasts are acted on; connect-status broadcasts that pass
            // the address check end here.
            if ("com.xiaomi.smarthome.bluetooth.character_changed".equalsIgnoreCase(action)) {
                UUID serviceUUID = (UUID)intent.getSerializableExtra("key_service_uuid");
                UUID characterUUID = (UUID)intent.getSerializableExtra("key_character_uuid");
                byte[] value = intent.getByteArrayExtra("key_character_value");

                if (serviceUUID.equals(BluetoothConstants.MISERVICE)
                        && characterUUID.equals(BluetoothConstants.CHARACTER_WIFISTATUS)) {
                    if (!ByteUtils.isEmpty(value)) {
                        // Only the first byte of the value is forwarded; a null or empty value is
                        // dropped.
                        BleWuganConnector.this.onNotifyStatus(value[0]);
                    }

                }
            }
        }
    }
}
