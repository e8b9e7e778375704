/*
 * Limits WifiInfo.getMacAddress, keeping the last address string and its fetch time in the shared
 * MMKV store across processes. The stored string, empty if none was saved, is returned unless
 * canInvoke allows a fresh read. In that case the new value is saved first and the timestamp
 * second.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 *
 * WifiInfo.getMacAddress函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class WifiInfoMacAddressCompact {

    public synchronized static String getMacAddress(WifiInfo wifiInfo){
        Log.d("SecureCompact", "getMacAddress:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        String macAdress = getCacheWifiMacAddressData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            try {
                // An exception leaves macAdress at the stored value, so the save below rewrites
                // the old address and restarts the 1.1 s window.
                macAdress = wifiInfo.getMacAddress();
            }catch (Exception e){
               //do nothing
            }
            // 更新缓存数据
            saveCacheWifiMacAddressData(macAdress);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());

        }
        return macAdress;
    }

    private static void saveCacheWifiMacAddressData(String macAdressData) {
        // The data key is distinct from the time key, so the string and the long timestamp never
        // share an MMKV entry.
        MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(), macAdressData);
    }

    private static String getCacheWifiMacAddressData() {
        return MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString(getCacheDataKey(), "");
    }

    private static String getCacheTimeKey() {
        return "wifi.info.mac.address.time.key";
    }

    private static String getCacheDataKey() {
        return "wifi.info.mac.address.data.key";
    }


}
