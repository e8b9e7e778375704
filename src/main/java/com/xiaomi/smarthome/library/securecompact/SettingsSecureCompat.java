/*
 * Reads Settings.Secure values but caches only android_id, in its own multi-process MMKV store.
 * While that cache is empty, a read of android_id fetches from Settings.Secure and saves the
 * result. After that the cached value is returned with no time limit. Any other name is forwarded
 * to Settings.Secure on every call.
 */
package com.xiaomi.smarthome.library.securecompact;

import android.content.ContentResolver;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mmkv.MMKV;
import com.xiaomi.smarthome.library.MiJiaEnvironment;

public class SettingsSecureCompat {

    private static final String TAG = "AndroidIdCompat";

    private static final String CACHE_NAME = "smart.android.id.data.info";


    public synchronized static String getAndroidId() {
        // Uses the application context from MiJiaEnvironment, so callers need no resolver of their
        // own.
        return getString(MiJiaEnvironment.getAppContext().getContentResolver(), "android_id");
    }

    /**
     * 序列号安全化API：Android ID 缓存为空时从系统读取并保存，之后直接返回缓存的ID，不再刷新
     */
    public synchronized static String getString(ContentResolver cr, String name) {

        if (TextUtils.equals(name,"android_id")){
            String cacheAndroidId = getCacheAndroidId();
            Log.d(TAG, TextUtils.isEmpty(cacheAndroidId) ? "Android Id get from Settings" : "Android Id get from Cache");
            // An empty id from the system is stored but still reads as missing, so every later
            // call goes back to Settings.
            return TextUtils.isEmpty(cacheAndroidId) ? refreshAndSaveAndroidId() : cacheAndroidId;
        }else {
            // Only this branch uses cr; the android_id path always reads through the application
            // context.
            return Settings.Secure.getString(cr, name);
        }

    }

    public synchronized static String refreshAndSaveAndroidId(){
        MMKV mmkv = MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE);
        String androidId = Settings.Secure.getString(MiJiaEnvironment.getAppContext().getContentResolver(), "android_id");
        mmkv.encode("cache_android_id",androidId);
        return androidId;
    }

    private static String getCacheAndroidId() {
        return MMKV.mmkvWithID(CACHE_NAME, MMKV.MULTI_PROCESS_MODE)
                .decodeString("cache_android_id", "");
    }
}
