/*
 * Limits WifiInfo.getSSID, with the last SSID and its fetch time persisted in the shared MMKV
 * store. Calls inside the 1100 ms window get the stored string unchanged. A later call asks
 * WifiInfo, saves the result and then writes the timestamp.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 *
 * WifiInfo.getSSID函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class WifiInfoSSIDCompact {

    public synchronized static String getSSID(WifiInfo wifiInfo){
        Log.d("SecureCompact", "getSSID:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        String ssid = getCacheSSIDData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            try {
                // On an exception, ssid keeps the stored value, which is saved back, so the old
                // SSID is served for another 1.1 s.
                ssid = wifiInfo.getSSID();
            }catch (Exception e){
               //do nothing
            }
            // 更新缓存数据
            saveCacheWifiSSIDData(ssid);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());

        }
        return ssid;
    }

    private static void saveCacheWifiSSIDData(String ssidData) {
        // The string is stored exactly as WifiInfo returned it, with no trimming or reformatting.
        MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(), ssidData);
    }

    private static String getCacheSSIDData() {
        return MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString(getCacheDataKey(), "");
    }

    private static String getCacheTimeKey() {
        return "wifi.info.ssid.time.key";
    }

    private static String getCacheDataKey() {
        return "wifi.info.ssid.data.key";
    }


}
