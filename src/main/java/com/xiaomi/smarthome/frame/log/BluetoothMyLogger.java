/*
 * Helpers for the core Bluetooth log. Each level method (i, e, v, d, w) passes its text unchanged
 * to one provider call under the core-bluetooth tag, so the levels are not distinguished. The two
 * masking helpers return their input as-is in non-release builds and transform it in release
 * builds.
 */
package com.xiaomi.smarthome.frame.log;

import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.internal.bluetooth.BluetoothService;
import com.xiaomi.smarthome.library.bluetooth.BluetoothContextManager;
import com.xiaomi.smarthome.library.crypto.Base64Coder;

import java.io.UnsupportedEncodingException;

public class BluetoothMyLogger {
    public static String getBase64(String text) {
        // Empty or null text yields an empty string in every build type.
        if (TextUtils.isEmpty(text)) {
            return "";
        }
        if (!BluetoothContextManager.isReleaseBuild()) {
            return text;
        }
        try {
            // In release builds the text's UTF-8 bytes are Base64-encoded, with option value 24,
            // instead of appearing in readable form.
            return Base64Coder.encodeBytes(text.getBytes("UTF-8"), 24);
        }
        catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
            return "";
        }
    }

    public static String getHalfHidePassword(String text) {
        // Text of four characters or fewer, or empty text, always yields an empty string, so even
        // non-release builds show nothing for it.
        if (!TextUtils.isEmpty(text) && text.length() > 4) {
            if (!BluetoothContextManager.isReleaseBuild()) {
                return text;
            }
            try {
                // keep only the first and last two characters
                return text.substring(0, 2) + "***" + text.substring(text.length() - 2);
            }
            catch (Exception exception) {
                exception.printStackTrace();
                return "";
            }
        }
        return "";
    }

    public static void i(String text) {
        BluetoothMyLogger.log(text);
    }

    public static void e(String text) {
        BluetoothMyLogger.log(text);
    }

    public static void v(String text) {
        BluetoothMyLogger.log(text);
    }

    public static void d(String text) {
        BluetoothMyLogger.log(text);
    }

    public static void w(String text) {
        BluetoothMyLogger.log(text);
    }

    private static void log(String text) {
        // Every level method ends here, writing through the Bluetooth core provider on each call.
        BluetoothService.getBleCoreProvider().writeLogOnAll("core-bluetooth", text);
    }
}
