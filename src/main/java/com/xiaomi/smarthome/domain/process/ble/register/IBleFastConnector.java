/*
 * The BLE session used by the Wi-Fi provisioning connector. connect opens it with options and
 * secure callbacks; the numbered command, retry and restore writes are then sent over it.
 */
package com.xiaomi.smarthome.domain.process.ble.register;

import android.os.Bundle;

import com.xiaomi.smarthome.core.server.bluetooth.IBleResponse;
import com.xiaomi.smarthome.infrastruction.ble.BLEBytesWriter;
import com.xiaomi.smarthome.library.bluetooth.BleConnectOptions;
import com.xiaomi.smarthome.library.bluetooth.IBleSecureConnectResponse;

public interface IBleFastConnector {
    void connect(BleConnectOptions options, IBleSecureConnectResponse response);
    void sendCommand(int commandCode, Bundle data, IBleResponse response);
    void sendRetryCommand(BLEBytesWriter.BLEBytesWriteResponse response);
    void sendRestoreCommand (BLEBytesWriter.BLEBytesWriteResponse response);
}
