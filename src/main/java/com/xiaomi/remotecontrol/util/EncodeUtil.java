/*
 * Hex helpers. encode and decode convert between a string's default-charset bytes and lowercase
 * hex. encodeStr adds a timestamp key to each byte before hex-encoding it, then appends that
 * timestamp. Failures return the input unchanged, or an empty string from encodeStr, instead of
 * throwing.
 */
package com.xiaomi.remotecontrol.util;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;

public class EncodeUtil {

    private static final String HEX_STRING = "0123456789abcdef";

    public static String encodeStr(String str) {
        try {
            // The same millisecond value is both the key and the appended suffix, so the output
            // carries its own key.
            String currentTimeMillis = String.valueOf(System.currentTimeMillis());
            return encodeStr(str, currentTimeMillis) + "#currentTimeMillis=" + currentTimeMillis;
        } catch (Exception e) {
            return "";
        }
    }

    private static String encodeStr(String str, String str2) {
        byte[] bytes = str.getBytes();
        byte[] bytes2 = str2.getBytes();
        StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // Walks the key bytes from the last one backwards, wrapping around. With key "12", i=0
            // uses '2', i=1 uses '1' and i=2 uses '2' again. Only the low 8 bits of each sum are
            // written, so 'A' (65) plus '2' (50) gives 115, written "73".
            int length = bytes2.length - (i % bytes2.length) - 1;
            stringBuilder.append(HEX_STRING.charAt(((bytes[i] + bytes2[length]) & 240) >> 4));
            stringBuilder.append(HEX_STRING.charAt((bytes[i] + bytes2[length]) & 15));
        }
        return stringBuilder.toString();
    }

    public static String encode(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                byte[] bytes = str.getBytes();
                StringBuilder stringBuilder = new StringBuilder(bytes.length * 2);
                for (int i = 0; i < bytes.length; i++) {
                    // Two hex digits per byte, high nibble first; "A" (0x41) becomes "41".
                    stringBuilder.append(HEX_STRING.charAt((bytes[i] & 240) >> 4));
                    stringBuilder.append(HEX_STRING.charAt(bytes[i] & 15));
                }
                return stringBuilder.toString();
            }
        } catch (Throwable e) {
        }
        return str;
    }

    public static String decode(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(str.length() / 2);
                // Reads two characters per byte. An odd-length input throws on the last pair, and
                // the original string is returned.
                for (int i = 0; i < str.length(); i += 2) {
                    byteArrayOutputStream.write(HEX_STRING.indexOf(str.charAt(i)) << 4 | HEX_STRING.indexOf(str.charAt(i + 1)));
                }
                return new String(byteArrayOutputStream.toByteArray());
            }
        } catch (Throwable e) {
        }
        return str;
    }

}
