/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.utils;

import android.util.Log;

/**
 * Account SDK log, written to logcat under the caller's tag.
 */
public final class AccountLogger {

    private static volatile boolean sLoggable = true;

    private AccountLogger() {
    }

    /**
     * Set by PassportSDK.init; on until then.
     */
    public static void setLoggable(boolean loggable) {
        sLoggable = loggable;
    }

    public static void log(String tag, String message) {
        if (sLoggable) {
            Log.i(tag, String.valueOf(message));
        }
    }

    /**
     * Keeps the first and last character of values longer than four characters and stars the
     * rest; shorter values are starred completely. Null stays "null".
     */
    public static String getMaskedPrivacyData(String data) {
        if (data == null) {
            return "null";
        }
        int length = data.length();
        if (length <= 4) {
            return "*".repeat(length);
        }
        return data.charAt(0) + "*".repeat(length - 2) + data.charAt(length - 1);
    }
}
