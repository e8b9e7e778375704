/*
 * Limits WifiInfo.getBSSID, keeping the last BSSID and its fetch time in the shared MMKV store. A
 * call returns the stored value unless more than 1100 ms have passed, in which case it asks
 * WifiInfo, saves the answer and then writes the timestamp.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 *
 * WifiInfo.getBSSID函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class WifiInfoBSSIDCompact {

    public synchronized static String getBSSID(WifiInfo wifiInfo){
        Log.d("SecureCompact", "getBSSID:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        String bssid = getCacheBSSIDData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            try {
                // On an exception, bssid keeps the stored value, and the later save writes that
                // same value back.
                bssid = wifiInfo.getBSSID();
            }catch (Exception e){
                //do nothing
            }
            // 更新缓存数据
            saveCacheWifiBSSIDData(bssid);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());

        }
        return bssid;
    }

    private static void saveCacheWifiBSSIDData(String bssidData) {
        // This shares FrequencySecureLimitHelper's store, so the data key must not collide with
        // any other wrapper's keys.
        MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(), bssidData);
    }

    private static String getCacheBSSIDData() {
        return MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString(getCacheDataKey(), "");
    }

    private static String getCacheTimeKey() {
        return "wifi.info.bssid.time.key";
    }

    private static String getCacheDataKey() {
        return "wifi.info.bssid.data.key";
    }


}
