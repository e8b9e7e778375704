/*
 * Parses a device-list section into its type, a last-modify time and a map of DeviceResult entries
 * keyed by model. parseList does the per-entry work and returns an empty map for a null array, so
 * mDeviceList is never null after parseFromJsonObj.
 */
package com.smarthome.core.modelconfig.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfigDeviceInfo {
    public String mDeviceListType;
    public long mDeviceListLastModify;

    public HashMap<String, DeviceResult> mDeviceList;

    public static PluginConfigDeviceInfo parseFromJsonObj(JSONObject jsonObject) throws JSONException {
        PluginConfigDeviceInfo pluginConfigDeviceInfo = new PluginConfigDeviceInfo();
        pluginConfigDeviceInfo.mDeviceListType = jsonObject.optString("type");
        pluginConfigDeviceInfo.mDeviceListLastModify = jsonObject.optLong("last_modify");
        JSONArray jsonArray = jsonObject.optJSONArray("list");

        pluginConfigDeviceInfo.mDeviceList = parseList(jsonArray);
        return pluginConfigDeviceInfo;
    }

    public static HashMap<String, DeviceResult> parseList(JSONArray jsonArray) throws JSONException {
        HashMap<String, DeviceResult> deviceList = new HashMap<>();
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject devicelistObj = (JSONObject) jsonArray.get(i);
                if (devicelistObj != null) {
                    DeviceResult deviceResult = DeviceResult.parseFromJsonObj(devicelistObj);
                    // Entries are keyed by mModel, so a repeated model keeps only its last entry,
                    // and an entry without "model" is stored under "".
                    deviceList.put(deviceResult.mModel, deviceResult);
                }
            }
        }
        return deviceList;
    }
}
