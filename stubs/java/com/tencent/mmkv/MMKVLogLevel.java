/* Stand-in for MMKV (com.tencent.mmkv; the served AAR's native library does not load on the JVM): backed by SharedPreferences, only the members this app calls. */
package com.tencent.mmkv;

/**
 * Lowest level of MMKV's own log lines. This stand-in writes no log lines of its own.
 */
public enum MMKVLogLevel {
    LevelError
}
