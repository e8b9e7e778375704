package com.xiaomi.smarthome.library.crypto.rc4coder;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * RC4 with the first DROP_BYTES bytes of the key stream thrown away (their bias leaks key bits).
 * One coder is one key stream: encrypt a single message with it, and decrypt with a new coder made
 * from the same key. Encryption and decryption are the same operation.
 */
public class RC4DropCoder {

    public static final int DROP_BYTES = 1024;

    private final RC4 mRc4;

    public RC4DropCoder(byte[] key) {
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("empty RC4 key");
        }
        mRc4 = new RC4(key);
        for (int i = 0; i < DROP_BYTES; i++) {
            mRc4.output();
        }
    }

    /**
     * XORs a copy of data with the next bytes of the key stream.
     */
    public byte[] encrypt(byte[] data) {
        byte[] copy = data.clone();
        mRc4.encrypt(copy);
        return copy;
    }

    public byte[] decrypt(byte[] data) {
        return encrypt(data);
    }

    /**
     * UTF-8 bytes of text, encrypted, as standard Base64 without line breaks.
     */
    public String encrypt(String text) {
        return Base64.encodeToString(encrypt(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Reverse of encrypt(String).
     *
     * @throws IllegalArgumentException when base64Text is no Base64
     */
    public String decrypt(String base64Text) {
        return new String(decrypt(Base64.decode(base64Text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
