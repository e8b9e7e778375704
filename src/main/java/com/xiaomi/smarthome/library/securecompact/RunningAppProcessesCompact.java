/*
 * Limits ActivityManager.getRunningAppProcesses, keeping the last list in a static field and the
 * fetch time in the shared MMKV store. The fetched flag forces a real call on first use in each
 * process, even if another process wrote a recent timestamp.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.app.ActivityManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * ActivityManager.getRunningAppProcesses函数存在频繁调用的可能，需要限制调用频率。访问规则：
 * 两次访问间隔必须大于1.1s
 * 间隔小于1.1s丢弃之前的请求，直接返回上一次缓存的结果
 *
 **/
public class RunningAppProcessesCompact {

    private static List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = new ArrayList<>();
    private static boolean fetched;

    public synchronized static List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses(ActivityManager activityManager){
        Log.d("SecureCompact", "getRunningAppProcesses:" + FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()));
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey()) || !fetched){
            // There is no try here, so an exception propagates and leaves both the list and the
            // timestamp unchanged. Whatever the system returns is stored and handed to every
            // caller until the next fetch.
            runningAppProcesses = activityManager.getRunningAppProcesses();
            fetched = true;
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());
        }
        return runningAppProcesses;
    }

    private static String getCacheTimeKey() {
        return "running.app.process.time.key";
    }


}
