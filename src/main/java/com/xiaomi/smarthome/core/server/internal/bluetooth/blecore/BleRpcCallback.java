package com.xiaomi.smarthome.core.server.internal.bluetooth.blecore;

/**
 * Answer to an RPC sent to a device for the Bluetooth side.
 */
public interface BleRpcCallback {

    void onSuccess(String result);

    void onFailure(int code, String message);
}
