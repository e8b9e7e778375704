package com.xiaomi.smarthome.library.common.util;

public class ByteUtils {

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    /**
     * Copy of bytes[from..to], both ends included; an empty array when the range is empty or
     * outside bytes.
     */
    public static byte[] getBytes(byte[] bytes, int from, int to) {
        if (bytes == null || from < 0 || to >= bytes.length || from > to) {
            return new byte[0];
        }
        byte[] result = new byte[to - from + 1];
        System.arraycopy(bytes, from, result, 0, result.length);
        return result;
    }
}
