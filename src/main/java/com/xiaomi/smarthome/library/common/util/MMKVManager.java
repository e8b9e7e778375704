/*
 * Typed boolean, string, int, float and long settings stored through MMKV, with each store opened
 * once per ID and kept in a shared map. Every setter and getter has two forms: one takes an MMKV
 * instance, the other an ID resolved through getMMKV. A null instance, or an ID that resolves to
 * null, makes setters do nothing and getters return the caller's default.
 */
package com.xiaomi.smarthome.library.common.util;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.concurrent.ConcurrentHashMap;

public class MMKVManager {
    /**
     * Created on the first getMMKV call; maps a store ID to its opened instance.
     */
    private static ConcurrentHashMap<String, MMKV> MMKVMap = null;

    /**
     * Returns the cached instance for mmkvID, opening and caching it on first use; a null or empty
     * ID returns null and caches nothing.
     */
    public static MMKV getMMKV(String mmkvID) {
        // The check is repeated inside the lock so that a thread which waited does not replace a
        // map created meanwhile.
        if (MMKVMap == null) {
            synchronized (MMKVManager.class) {
                if (MMKVMap == null) {
                    MMKVMap = new ConcurrentHashMap<>();
                }
            }
        }
        MMKV mmkv = null;
        if (!TextUtils.isEmpty(mmkvID)) {
            if (!MMKVMap.containsKey(mmkvID)) {
                mmkv = MMKV.mmkvWithID(mmkvID, 2);
                MMKVMap.put(mmkvID, mmkv);
            } else {
                mmkv = MMKVMap.get(mmkvID);
            }
        }
        return mmkv;
    }

    public static void setSettingBoolean(MMKV mmkv, String key, boolean value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    /**
     * Resolves the store by ID first, so an empty ID stores nothing and raises no error.
     */
    public static void setSettingBoolean(String mmkvID, String key, boolean value) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    /**
     * Both a missing key and a null store yield defaultValue.
     */
    public static boolean getSettingBoolean(MMKV mmkv, String key, boolean defaultValue) {
        if (mmkv != null) {
            return mmkv.decodeBool(key, defaultValue);
        }
        return defaultValue;
    }

    /**
     * The lookup may open and cache the store as a side effect of reading.
     */
    public static boolean getSettingBoolean(String mmkvID, String key, boolean defaultValue) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            return mmkv.decodeBool(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setSettingString(MMKV mmkv, String key, String value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static void setSettingString(String mmkvID, String key, String value) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static String getSettingString(MMKV mmkv, String key, String defaultValue) {
        if (mmkv != null) {
            return mmkv.decodeString(key, defaultValue);
        }
        return defaultValue;
    }

    public static String getSettingString(String mmkvID, String key, String defaultValue) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            return mmkv.decodeString(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setSettingInt(MMKV mmkv, String key, int value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static void setSettingInt(String mmkvID, String key, int value) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static int getSettingInt(MMKV mmkv, String key, int defaultValue) {
        if (mmkv != null) {
            return mmkv.decodeInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static int getSettingInt(String mmkvID, String key, int defaultValue) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            return mmkv.decodeInt(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setSettingFloat(MMKV mmkv, String key, float value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static void setSettingFloat(String mmkvID, String key, float value) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static float getSettingFloat(MMKV mmkv, String key, float defaultValue) {
        if (mmkv != null) {
            return mmkv.decodeFloat(key, defaultValue);
        }
        return defaultValue;
    }

    public static float getSettingFloat(String mmkvID, String key, float defaultValue) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            return mmkv.decodeFloat(key, defaultValue);
        }
        return defaultValue;
    }

    public static void setSettingLong(MMKV mmkv, String key, long value) {
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static void setSettingLong(String mmkvID, String key, long value) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            mmkv.encode(key, value);
        }
    }

    public static long getSettingLong(MMKV mmkv, String key, long defaultValue) {
        if (mmkv != null) {
            return mmkv.decodeLong(key, defaultValue);
        }
        return defaultValue;
    }

    public static long getSettingLong(String mmkvID, String key, long defaultValue) {
        MMKV mmkv = getMMKV(mmkvID);
        if (mmkv != null) {
            return mmkv.decodeLong(key, defaultValue);
        }
        return defaultValue;
    }
}
