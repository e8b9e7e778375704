package com.xiaomi.smarthome.core.server.internal.bluetooth.model;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the Bluetooth side learned about devices during this run. Here: the combo
 * (BLE + Wi-Fi) provisioning protocol version per device did. Only the BLE combo provisioning
 * flow records versions, and that flow is not part of this build, so in this app nothing is
 * recorded and no device counts as combo v3.
 */
public class BluetoothCache {

    private static final Map<String, Integer> sComboVersions = new ConcurrentHashMap<>();

    /**
     * Records the combo protocol version the device with did reported.
     */
    public static void setComboVersion(String did, int version) {
        if (!TextUtils.isEmpty(did)) {
            sComboVersions.put(did, version);
        }
    }

    /**
     * True when the device with did reported combo protocol version 3 or later.
     */
    public static boolean isComboV3OrPlus(String did) {
        if (TextUtils.isEmpty(did)) {
            return false;
        }
        Integer version = sComboVersions.get(did);
        return version != null && version >= 3;
    }
}
