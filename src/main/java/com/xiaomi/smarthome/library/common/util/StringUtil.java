/*
 * Computes the MD5 digest of a string's UTF-8 bytes as 32 lower-case hex characters; getMd5Digest
 * hashes the bytes and hands them to the package-private toHex.
 */
package com.xiaomi.smarthome.library.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes; "" for null or empty input.
     */
    public static String getMd5Digest(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte gives two digits, high nibble first; & 0xF drops sign extension, so byte
            // -1 (0xFF) gives "ff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
