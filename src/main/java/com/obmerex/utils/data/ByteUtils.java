package com.obmerex.utils.data;

/**
 * Byte array helpers.
 */
public final class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    /**
     * The first len bytes of src as upper-case hex without separators, e.g. {0x01, 0xAB} with len
     * 2 gives "01AB". len is cut to src's length; a null array gives "".
     */
    public static String bytes2Hex(byte[] src, int len) {
        if (src == null || len <= 0) {
            return "";
        }
        int n = Math.min(len, src.length);
        char[] out = new char[n * 2];
        for (int i = 0; i < n; i++) {
            int v = src[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0F];
        }
        return new String(out);
    }
}
