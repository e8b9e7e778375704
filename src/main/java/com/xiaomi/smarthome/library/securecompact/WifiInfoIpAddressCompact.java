/*
 * Limits WifiInfo.getIpAddress, persisting the last int value and its fetch time in the shared
 * MMKV store. For example, with calls at 0 ms, 800 ms and 1200 ms, the second call returns what
 * was saved at 0 ms. The third queries WifiInfo again because 1200 > 1100.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.net.wifi.WifiInfo;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 *
 * WifiInfo.getIpAddress函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class WifiInfoIpAddressCompact {

    public synchronized static int getIpAddress(WifiInfo wifiInfo){
        Log.d("SecureCompact", "getIpAddress:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        // Reads as 0 when nothing has been saved yet.
        int ipAddress = getCacheWifiIpAddressData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            try {
                // If this throws, ipAddress keeps the stored int, which is then saved back
                // unchanged and stamped.
                ipAddress = wifiInfo.getIpAddress();
            }catch (Exception e){
               //do nothing
            }
            // 更新缓存数据
            saveCacheWifiIpAddressData(ipAddress);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());

        }
        return ipAddress;
    }

    private static void saveCacheWifiIpAddressData(int ipAddressData) {
        MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(), ipAddressData);
    }

    private static int getCacheWifiIpAddressData() {
        return MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeInt(getCacheDataKey(), 0);
    }

    private static String getCacheTimeKey() {
        return "wifi.info.ip.address.time.key";
    }

    private static String getCacheDataKey() {
        return "wifi.info.ip.address.data.key";
    }


}
