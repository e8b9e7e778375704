/*
 * Operations a BLE combo connector offers: finding the device from a Wi-Fi scan result, sending
 * Wi-Fi credentials, notify control, restore, retry, log pulling and release.
 */
package com.xiaomi.smarthome.domain.process.ble.connector;

import android.net.wifi.ScanResult;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.domain.process.ble.BleComboConfiguration;

public interface IBleComboConnector {
    void restore(ComboRestoreResponse response);

    void searchComboAddress(ScanResult result);

    boolean pullDeviceLog(String logType, IBleResponse response);

    void sendSSIDAndPassWd(boolean withReply, BleComboConfiguration config);

    void retryConnect();

    void openComboNotify();

    void closeComboNotify();

    /**
     * In BaseBleComboConnector this clears callbacks still queued on the main thread.
     */
    void release();
}
