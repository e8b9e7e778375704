package com.xiaomi.smarthome.devicesubscribe;

import org.json.JSONArray;

/**
 * Receives property changes pushed for subscribed devices: the device, its model and the changed
 * properties (objects with siid, piid, value ...).
 */
public interface OnSubscribeListener {

    void onReceive(String did, String model, JSONArray props);
}
