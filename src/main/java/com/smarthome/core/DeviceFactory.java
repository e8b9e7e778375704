/*
 * Builds a Device from JSON by setting its model from the "model" key (empty if absent), then
 * letting the Device parse the rest.
 */
package com.smarthome.core;

import com.xiaomi.smarthome.device.Device;

import org.json.JSONObject;

public class DeviceFactory {
    public static Device parseFromJSON(JSONObject jsonObject) {
        Device device = new Device();
        device.model = jsonObject.optString("model");
        device.parseFromJSONObject(jsonObject);
        return device;
    }
}
