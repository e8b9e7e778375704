/*
 * Logging wrapper that tags each call with the class tag, a hyphen and the sub name. Verbose,
 * debug and info output is filtered by a settable minimum level, or forced on when the platform
 * debug flag for the tag was set at class load. Warn, error, wtf and log() always print. Also
 * offers a Wi-Fi verbose-logging probe and a hex dump helper.
 */
package com.xiaomi.remotecontrol.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;

public class GLog {

    private static final String TAG = "MiPCRemoteControl";
    /**
     * Read once when the class loads; later changes to the tag's log property are not seen.
     */
    private static final boolean DBG = Log.isLoggable(TAG, Log.DEBUG);
    /**
     * The default VERBOSE lets every level through. After setLogLevel(INFO), for example, v and d
     * output is dropped unless DBG is true.
     */
    private static int sLogLevel = Log.VERBOSE;

    public static boolean wifiVerboseEnabled(Context context) {
        WifiManager wifiManager = context.getSystemService(WifiManager.class);
        try {
            // Looks up the WifiManager method by reflection. Any failure, including its absence,
            // is logged and reported as false.
            Method method = WifiManager.class.getDeclaredMethod("isVerboseLoggingEnabled");
            Object result = method.invoke(wifiManager);
            if (result == null || !(boolean) result) {
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            Log.w(TAG, "setWifiVerboseEnabled", e);
            return false;
        }
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static boolean isDbg() {
        // True only when the level is exactly VERBOSE. A lower custom level still lets v through
        // but reports false here unless DBG is set.
        return Log.VERBOSE == sLogLevel || DBG;
    }

    public static void log(String sub, String msg) {
        Log.i(TAG + "-" + sub, msg);
    }

    public static void v(String sub, String msg) {
        if (DBG || sLogLevel <= Log.VERBOSE) {
            Log.v(TAG + "-" + sub, msg);
        }
    }

    public static void v(String sub, String msg, Throwable e) {
        if (DBG || sLogLevel <= Log.VERBOSE) {
            Log.v(TAG + "-" + sub, msg, e);
        }
    }

    public static void d(String sub, String msg) {
        if (DBG || sLogLevel <= Log.DEBUG) {
            Log.d(TAG + "-" + sub, msg);
        }
    }

    public static void d(String sub, String msg, Throwable e) {
        if (DBG || sLogLevel <= Log.DEBUG) {
            Log.d(TAG + "-" + sub, msg, e);
        }
    }

    public static void i(String sub, String msg) {
        if (DBG || sLogLevel <= Log.INFO) {
            Log.i(TAG + "-" + sub, msg);
        }
    }

    public static void i(String sub, String msg, Throwable e) {
        if (DBG || sLogLevel <= Log.INFO) {
            Log.i(TAG + "-" + sub, msg, e);
        }
    }

    public static void w(String sub, String msg) {
        Log.w(TAG + "-" + sub, msg);
    }

    public static void w(String sub, String msg, Throwable e) {
        Log.w(TAG + "-" + sub, msg, e);
    }

    public static void e(String sub, String msg) {
        Log.e(TAG + "-" + sub, msg);
    }

    public static void e(String sub, String msg, Throwable e) {
        Log.e(TAG + "-" + sub, msg, e);
    }

    public static void wtf(String sub, String msg) {
        Log.wtf(TAG + "-" + sub, msg);
    }

    public static void wtf(String sub, String msg, Throwable e) {
        Log.wtf(TAG + "-" + sub, msg, e);
    }

    /**
     * Mirror the platform Log priorities, so these values can be passed to setLogLevel.
     */
    public static final int DEBUG = Log.DEBUG;
    public static final int ERROR = Log.ERROR;
    public static final int FATAL = Log.ASSERT;
    public static final int VERBOSE = Log.VERBOSE;
    public static final int WARN = Log.WARN;
    public static final int INFO = Log.INFO;

    public static String bytesToHex(byte[] bytes, int bytesPerLine) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (byte b : bytes) {
            // %02x prints a negative byte as its unsigned value, so -1 becomes "ff".
            sb.append(String.format("%02x", b)).append(' ');
            count++;
            // A newline follows every bytesPerLine bytes, so {0x0a, 0xff, 0x01} at 2 per line
            // gives "0a ff \n01 ". A count of zero or less never matches, and everything stays on
            // one line.
            if (count == bytesPerLine) {
                sb.append('\n');
                count = 0; // 重置计数器
            }
        }
        return sb.toString();
    }

    private GLog() {
        // Throws, so even reflective construction fails.
        throw new UnsupportedOperationException("u can't instantiate me...");
    }

}
