/*
 * Callbacks a combo connector reports through; BaseBleComboConnector invokes each on the main
 * thread.
 */
package com.xiaomi.smarthome.domain.process.ble.connector;

public interface ComboConnectResponse {
    void onSearchComboAddress(String comboAddress);

    void onBleConnected(int result);

    void onSendSSIDAndPassWd(int result, String wifiVerson, String uid);

    void onNotifyStatus(int status);
}
