package com.xiaomi.smarthome.library.log;

/**
 * The host app's log sink and build flags, set through MiJiaLog.setAdapter.
 */
public interface MiJiaLogAdapter {

    /**
     * One log line. priority is an android.util.Log level; callingClass is the class that wrote
     * the line (null when unknown).
     */
    void writeLog(int priority, String tag, String msg, String callingClass);

    boolean isDebugBuildType();

    boolean isSdkBuildType();

    boolean isDevChannel();

    boolean isGreyPublish();

    boolean isGreyDeveloperOpen();

    /**
     * Writes out what the sink still buffers.
     */
    void flushLog();
}
