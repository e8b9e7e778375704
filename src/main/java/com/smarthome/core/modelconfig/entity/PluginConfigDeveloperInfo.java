/*
 * Parses a developer-list section into its type string, a last-modify time and a map from
 * developer_id to "key", read with optLong and optString. If two entries share an id, the later
 * one replaces the earlier, and an entry without an id is stored under 0.
 */
package com.smarthome.core.modelconfig.entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfigDeveloperInfo {
    public String mDeveloperListType;
    public long mDeveloperListLastModify;

    /**
     * Starts as an empty map, so the result is never null even when "list" is missing.
     */
    public HashMap<Long, String> mDeveloperList = new HashMap<>();

    public static PluginConfigDeveloperInfo parseFromJsonObj(JSONObject jsonObject) throws JSONException {
        PluginConfigDeveloperInfo pluginConfigDeveloperInfo = new PluginConfigDeveloperInfo();
        pluginConfigDeveloperInfo.mDeveloperListType = jsonObject.optString("type");
        pluginConfigDeveloperInfo.mDeveloperListLastModify = jsonObject.optLong("last_modify");
        JSONArray jsonArray = jsonObject.optJSONArray("list");
        if (jsonArray != null) {
            for (int i=0;i<jsonArray.length();i++) {
                JSONObject devicelistObj = (JSONObject) jsonArray.get(i);
                if (devicelistObj != null) {
                    pluginConfigDeveloperInfo.mDeveloperList.put(devicelistObj.optLong("developer_id"), devicelistObj.optString("key"));
                }
            }
        }
        return pluginConfigDeveloperInfo;
    }
}
