package com.xiaomi.smarthome.core.server.internal.bluetooth.blecore;

import android.os.Bundle;

/**
 * Answer to removing devices from the account; the Bundle carries whatever details the remover
 * has (it may be empty).
 */
public interface BleDeleteDeviceCallback {

    void onSuccess(Bundle data);

    void onFailure(Bundle data);
}
