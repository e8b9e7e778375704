/*
 * Computes the SHA-256 digest of a string's UTF-8 bytes as 64 lower-case hex characters.
 */
package com.xiaomi.smarthome.library.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA1Util {

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes; "" for null or empty input.
     */
    public static String getSHA2Digest(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // This is the same nibble-to-hex step as StringUtil.toHex, written inline; byte
                // 0x0A gives "0a", keeping its leading zero.
                builder.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
