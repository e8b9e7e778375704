/*
 * Limits TelephonyManager.getDeviceId and persists the last id and its fetch time in the shared
 * MMKV store, so the value outlives the process and other processes can see it. Each call starts
 * from the stored id, which is empty if none was saved. The stored id is replaced only when
 * canInvoke allows a fresh call, and the timestamp is written after the data.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.telephony.TelephonyManager;
import android.util.Log;

import com.tencent.mmkv.MMKV;

/**
 *
 * TelephonyManager.getDeviceId 函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 **/
public class TelephonyManagerDeviceIdCompact {

    public synchronized static String getDeviceId(TelephonyManager telephonyManager){
        Log.d("SecureCompact", "getDeviceId:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        String deviceId = getCacheDeviceIdData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            // If getDeviceId throws, deviceId still holds the cached value. That value is saved
            // back and stamped, so the old id is served for another 1.1 s.
            try {
                deviceId = telephonyManager.getDeviceId();
            }catch (Exception e){
               //do nothing
            }
            // 更新缓存数据
            saveCacheDeviceIdData(deviceId);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());

        }
        return deviceId;
    }
    private static void saveCacheDeviceIdData(String deviceIdData) {
        MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(), deviceIdData);
    }

    private static String getCacheDeviceIdData() {
        return MMKV.mmkvWithID(FrequencySecureLimitHelper.CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString(getCacheDataKey(), "");
    }

    private static String getCacheTimeKey() {
        return "telephony.device.id.time.key";
    }

    private static String getCacheDataKey() {
        return "telephony.device.id.data.key";
    }

}
