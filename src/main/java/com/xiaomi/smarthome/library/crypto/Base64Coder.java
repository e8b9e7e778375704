package com.xiaomi.smarthome.library.crypto;

import android.util.Base64;

public class Base64Coder {

    /**
     * Base64 of bytes; options are android.util.Base64 flags (e.g. 24 = URL_SAFE | NO_CLOSE:
     * URL-safe alphabet, lines broken every 76 characters).
     */
    public static String encodeBytes(byte[] bytes, int options) {
        return Base64.encodeToString(bytes, options);
    }
}
