/*
 * Wraps the optional "devices" and "developers" sections of a config response and reports whether
 * each is a full update or a delta. A section is parsed only when it is present and its flag is
 * set; otherwise its field stays null.
 */
package com.smarthome.core.modelconfig.entity;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfigInfoNewResult {
    public PluginConfigDeviceInfo deviceInfo;
    public PluginConfigDeveloperInfo developerInfo;

    private static final String FULL_UPDATE = "full";
    private static final String DELTA_UPDATE = "delta";

    /**
     * Returns true when deviceInfo is null, which covers both an absent section and one not
     * requested; otherwise the type must equal "full", ignoring case.
     */
    public boolean isDeviveFullUpdate() {
        if (null == deviceInfo) {
            return true;
        }
        return FULL_UPDATE.equalsIgnoreCase(deviceInfo.mDeviceListType);
    }

    /**
     * Follows the same rule as isDeviveFullUpdate: a null developerInfo counts as a full update.
     */
    public boolean isDeveloperFullUpdate() {
        if (null == developerInfo) {
            return true;
        }
        return FULL_UPDATE.equalsIgnoreCase(developerInfo.mDeveloperListType);
    }

    public static PluginConfigInfoNewResult parseFromJsonObj(JSONObject jsonObject, boolean isNeedDeviceInfo, boolean isNeedDeveloperInfo) throws JSONException {
        Log.i("parseFromJsonObj", jsonObject.toString());
        PluginConfigInfoNewResult newResult = new PluginConfigInfoNewResult();
        JSONObject devicesObj = jsonObject.optJSONObject("devices");
        if (devicesObj != null) {
            if (isNeedDeviceInfo) {
                newResult.deviceInfo = PluginConfigDeviceInfo.parseFromJsonObj(devicesObj);
            }
        }
        JSONObject developerObj = jsonObject.optJSONObject("developers");
        if (developerObj != null) {
            if (isNeedDeveloperInfo) {
                newResult.developerInfo = PluginConfigDeveloperInfo.parseFromJsonObj(developerObj);
            }
        }
        return newResult;
    }
}
