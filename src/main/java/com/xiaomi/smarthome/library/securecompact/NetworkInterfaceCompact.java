/*
 * Limits NetworkInterface.getByInetAddress using a single in-memory result and a single timestamp
 * key for every address. Within 1.1 s of a fetch, a call for any address gets the interface found
 * last time.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.util.Log;

import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 *
 * NetworkInterface.getByInetAddress函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class NetworkInterfaceCompact {

    private static NetworkInterface cacheInterface;

    public synchronized static NetworkInterface getByInetAddress(InetAddress address){
        Log.d("SecureCompact", "getByInetAddress:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        // A null cached result forces a new lookup whatever the time, so a lookup that found
        // nothing is retried on the next call. The timestamp is written only when the lookup does
        // not throw.
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()) || cacheInterface == null){
            try {
                cacheInterface = NetworkInterface.getByInetAddress(address);
                // 更新缓存时间戳
                FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());
            }catch (Exception exception){
                //do nothing
            }
        }
        return cacheInterface;
    }

    private static String getCacheTimeKey() {
        return "network.interface.time.key";
    }


}
