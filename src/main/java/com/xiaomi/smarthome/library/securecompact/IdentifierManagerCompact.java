package com.xiaomi.smarthome.library.securecompact;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.tencent.mmkv.MMKV;

import java.lang.reflect.Method;

public class IdentifierManagerCompact {

    /**
     * 多次调用返回前先比较 上一次的调用时间，限制在一个时间内只能调用一次
     */

    private static Class<?> sClass;

    /**
     * Both stay null if the reflection in the static block fails, and invokeMethod then always
     * returns null.
     */
    private static Object sIdProivderImpl;
    private static Method sGetOAID;

    //初始化sIdProivderImpl、sGetOAID
    static {
        try {
            //通过类加载器加载IdProviderImpl类
            sClass = Class.forName("com.android.id.impl.IdProviderImpl");
            //newInstance表示生成这个类的一个对象
            sIdProivderImpl = sClass.newInstance();
            //获取getOAID这个方法
            sGetOAID = sClass.getMethod("getOAID", new Class[]{Context.class});
        } catch (Exception e) {
            //1.指定的类不存在
            //2.这个类没有默认的构造函数
            //3.找不到参数为Context、名称为"getOAID"的方法
            Log.e("IdentifierManager", "reflect exception!");
        }
    }

    /**
     * 始终返回空字符串
     * @param context
     * @param s
     * @param s1
     */
    public synchronized static String genMfpString(Context context, int s, int s1){
        return "";
    }

    /**
     * 不显式传入context，通过当前Application获取
     * */
    public synchronized static String getOAID(){

        // If no Application is found, the cached value is returned without checking or updating
        // the timestamp.
        Application application = getApplication();
        if (application != null){
            return getOAID(application);
        } else {
            //如果拿不到application则返回缓存字段
            return getCacheOAIDData();
        }
    }

    public synchronized static String getOAID(Context context) {
        String oaid = getCacheOAIDData();
        if(FrequencySecureLimitHelper.canInvoke(getCacheTimeKey())){
            // A failed lookup (null) is not saved and keeps any earlier OAID.
            // The timestamp is written before the data.
            String fresh = invokeMethod(context);
            // 更新缓存时间戳
            FrequencySecureLimitHelper.cacheInvokeTime(getCacheTimeKey());
            // 更新缓存数据
            if (fresh != null) {
                oaid = fresh;
                saveCacheOAIDData(oaid);
            }
        }
        return oaid;
    }

    //反射
    private static String invokeMethod(Context context) {
        if (sIdProivderImpl != null && sGetOAID != null) {
            try {
                // A non-String result makes the cast throw, and the catch turns that into
                // null.
                Object isSupport = sGetOAID.invoke(sIdProivderImpl, new Object[]{context});
                //isSupport转换成String类型
                if (isSupport != null) {
                    //获取OAid
                    return (String)isSupport;
                }
            } catch (Exception e) {
                Log.e("IdentifierManager", "invoke exception!");
            }
        }
        return null;
    }

    private static Application getApplication(){
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            // currentApplication is static, hence the null receiver. A null result casts to null
            // and sends getOAID to the cache.
            Object at = activityThread.getDeclaredMethod("currentApplication").invoke(null, (Object[])null);
            return (Application)at;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }



    // mmkv存储
    public static boolean saveCacheOAIDData(String oaid){
        // Same store name as FrequencySecureLimitHelper.CACHE_NAME, so the OAID sits beside the
        // timestamps.
        return MMKV.mmkvWithID("secure.frequency.limit.data", 2).encode(getCacheDataKey(), oaid);
    }


    public static String getCacheOAIDData() {
        return MMKV.mmkvWithID("secure.frequency.limit.data", 2).decodeString(getCacheDataKey(), "");
    }

    public static String getCacheTimeKey() {
        return "id.provider.time.key";
    }

    public static String getCacheDataKey() {
        return "id.provider.data.key";
    }

}
