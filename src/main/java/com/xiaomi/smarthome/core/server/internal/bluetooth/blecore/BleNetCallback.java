package com.xiaomi.smarthome.core.server.internal.bluetooth.blecore;

/**
 * Answer to a cloud request made for the Bluetooth side: the reply text, or a code and message.
 */
public interface BleNetCallback {

    void onSuccess(String response);

    void onFailed(int code, String message);
}
