/*
 * Each call reopens the same private file through the application context, so any Context may be
 * passed in. A missing key returns the caller's default.
 */
package com.xiaomi.remotecontrol.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's own preferences file (keys are the Constant.KEY_* values). Writes
 * use apply(); clearAll commits at once, since logout clears and then ends the process.
 */
public final class SharedPreferencesUtil {

    private static final String PREFS_NAME = "remote_control_config";

    private SharedPreferencesUtil() {
    }

    private static SharedPreferences prefs(Context context) {
        // The application context is used so the cached preferences object never holds on to a
        // short-lived context.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    /**
     * Reading a key with a different type than it was stored with throws ClassCastException.
     */
    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        // apply() returns before the disk write, though an immediate read already sees the new
        // value.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static void clearAll(Context context) {
        // commit() blocks until the file is written; its result is ignored.
        prefs(context).edit().clear().commit();
    }
}
