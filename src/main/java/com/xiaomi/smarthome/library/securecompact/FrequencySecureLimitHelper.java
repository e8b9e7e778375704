/*
 * Keeps one last-call timestamp per key in the multi-process MMKV store named CACHE_NAME, so the
 * limit holds across the app's processes. Each wrapper checks canInvoke before the real call and
 * calls cacheInvokeTime after it.
 */
package com.xiaomi.smarthome.library.securecompact;

import com.tencent.mmkv.MMKV;

/**
 * 针对指定函数，返回结果值相同的频率访问增加间隔限制
 */
public class FrequencySecureLimitHelper {

    public final static String CACHE_NAME = "secure.frequency.limit.data";

    // 访问间隔限制，单位ms
    public static final long INVOKE_TIME_THRESHOLD = 1100;

    /**
     * 判断接口是否可以继续执行
     *
     * @param timeCacheKey 每个方法对应的时间戳key，不同方法时间戳不可复用
     */
    public static boolean canInvoke(String timeCacheKey) {
        // A key that was never written reads as 0, so the first check passes. The gap must be
        // strictly greater than 1100 ms: a check exactly 1100 ms after the last write returns
        // false.
        return System.currentTimeMillis() - getLastInvokeTime(timeCacheKey) > INVOKE_TIME_THRESHOLD;
    }

    /**
     * 缓存上一次接口执行时间，时间戳
     *
     * @param timeCacheKey 每个方法对应的时间戳key，不同方法时间戳不可复用
     */
    public static boolean cacheInvokeTime(String timeCacheKey) {
        return MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE).encode(timeCacheKey, System.currentTimeMillis());
    }

    /**
     * 获取上一次接口执行时间，时间戳
     *
     * @param timeCacheKey 每个方法对应的时间戳key，不同方法时间戳不可复用
     */
    public static long getLastInvokeTime(String timeCacheKey) {
        return MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE).decodeLong(timeCacheKey, 0);
    }
}
