/*
 * Limits InetAddress.getHostName per numeric address. The resolved name and the lookup time are
 * both kept in the shared MMKV store, under keys built from getHostAddress. The stored name is
 * read first and is replaced only when canInvoke allows a fresh lookup. The name is then saved
 * before the timestamp.
 */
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
     * Each address has its own cached name and time, so within 1.1 s of a call for an address the
     * same address gets the earlier result.
     */
    public synchronized static String getHostName(InetAddress address){
        Log.d("SecureCompact", "getHostName:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey(address)));
        String hostName  = getCacheHostNameData(address);
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey(address))){
            // getHostName may do a reverse lookup, and the throttle limits how often that runs for
            // one address.
            hostName = address.getHostName();
            // 更新缓存数据
            saveCacheHostNameData(address, hostName);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey(address));
        }
        return hostName;
    }

    private static void saveCacheHostNameData(InetAddress address, String hostNameData) {
        MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(getCacheDataKey(address), hostNameData);
    }

    private static String getCacheHostNameData(InetAddress address) {
        return MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString(getCacheDataKey(address), "");
    }

    private static String getCacheTimeKey(InetAddress address) {
        // Keying on the numeric address puts different InetAddress objects for one IP on the same
        // entry, for example host.name.time.key.192.168.1.1.
        return "host.name.time.key." + address.getHostAddress();
    }

    private static String getCacheDataKey(InetAddress address) {
        return "host.name.data.key." + address.getHostAddress();
    }


}
