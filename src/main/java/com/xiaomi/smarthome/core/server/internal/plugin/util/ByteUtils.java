/*
 * Turns a byte array into hex text, each byte split into its high and low four bits.
 */
package com.xiaomi.smarthome.core.server.internal.plugin.util;

public class ByteUtils {

    /**
     * Lower-case hex, two digits per byte; "" for null.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // & 0xF drops the sign bits that >> 4 copies from a negative byte, so (byte) 0xA5
            // gives 'a' then '5'.
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
