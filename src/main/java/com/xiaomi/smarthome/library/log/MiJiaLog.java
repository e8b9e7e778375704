package com.xiaomi.smarthome.library.log;

import android.util.Log;

/**
 * The SDK's log facade. Every line goes to logcat; lines of the writeLogOnXxx methods also go to
 * the host's MiJiaLogAdapter, as "[TYPE] msg". writeLogOnGrey writes only in debug, SDK, dev or
 * grey builds (as the adapter says), writeLogOnDebug only in debug builds. Logging never throws,
 * whether or not an adapter is set.
 */
public final class MiJiaLog {

    private static final String LOG_PACKAGE = "com.xiaomi.smarthome.library.log.";

    private static volatile MiJiaLogAdapter sAdapter;

    private MiJiaLog() {
    }

    public static void setAdapter(MiJiaLogAdapter adapter) {
        sAdapter = adapter;
    }

    public static void writeLogOnAll(LogType type, String tag, String msg) {
        write(Log.INFO, type, tag, msg);
    }

    public static void writeLogOnGrey(LogType type, String tag, String msg) {
        MiJiaLogAdapter adapter = sAdapter;
        if (adapter == null) {
            return;
        }
        try {
            if (!(adapter.isDebugBuildType() || adapter.isSdkBuildType() || adapter.isDevChannel()
                    || adapter.isGreyPublish() || adapter.isGreyDeveloperOpen())) {
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        write(Log.INFO, type, tag, msg);
    }

    public static void writeLogOnDebug(LogType type, String tag, String msg) {
        MiJiaLogAdapter adapter = sAdapter;
        if (adapter == null) {
            return;
        }
        try {
            if (!adapter.isDebugBuildType()) {
                return;
            }
        } catch (RuntimeException e) {
            return;
        }
        write(Log.DEBUG, type, tag, msg);
    }

    /**
     * Logcat only, at INFO level.
     */
    public static void onlyLogcat(String tag, String msg) {
        onlyLogcat(Log.INFO, tag, msg);
    }

    public static void onlyLogcat(int priority, String tag, String msg) {
        Log.println(priority, tag == null ? "MiJiaLog" : tag, msg == null ? "null" : msg);
    }

    private static void write(int priority, LogType type, String tag, String msg) {
        String line = "[" + type + "] " + msg;
        onlyLogcat(priority, tag, line);
        MiJiaLogAdapter adapter = sAdapter;
        if (adapter != null) {
            try {
                adapter.writeLog(priority, tag, line, callingClass());
            } catch (RuntimeException e) {
                Log.w("MiJiaLog", "log adapter failed: " + e);
            }
        }
    }

    /**
     * Name of the first class on the stack outside the log package.
     */
    private static String callingClass() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            String name = element.getClassName();
            if (!name.startsWith(LOG_PACKAGE)) {
                return name;
            }
        }
        return null;
    }
}
