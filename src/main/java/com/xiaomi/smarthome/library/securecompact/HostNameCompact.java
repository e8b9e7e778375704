package com.xiaomi.smarthome.library.securecompact;

import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.net.InetAddress;

/**
 *
 * InetAddress.getHostName函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/

public class HostNameCompact extends FrequencySecureLimitHelper{

    /**
     * One cached name serves every address, so within 1.1 s of any call a different address gets
     * the earlier result.
     */
    public synchronized static String getHostName(InetAddress address){
        Log.d("SecureCompact", "getHostName:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        // Read before the check so a refused call returns the stored name, or an empty string if
        // none was ever saved.
        String hostName  = getCacheHostNameData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            hostName = address.getHostName();
            // 更新缓存数据
            saveCacheHostNameData(hostName);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());
        }
        return hostName;
    }

    private static void saveCacheHostNameData(String hostNameData) {
        MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(), hostNameData);
    }

    private static String getCacheHostNameData() {
        return MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString(getCacheDataKey(), "");
    }

    private static String getCacheTimeKey() {
        return "host.name.time.key";
    }

    private static String getCacheDataKey() {
        return "host.name.data.key";
    }


}
