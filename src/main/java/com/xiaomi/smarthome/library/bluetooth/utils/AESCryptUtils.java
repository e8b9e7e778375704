/*
 * Provides AES-CBC string encryption helpers and a SHA-256 hex digest helper. encrypt and decrypt
 * pair up: both hash the caller's password with SHA-256 into a 32-byte key and use an all-zero
 * 16-byte IV. They pass ciphertext as Base64 without line breaks. The getAESEncrypt helpers derive
 * their key differently, from the first 16 characters of getHashStrBySHA256 output. They return
 * ciphertext as hex, and they turn every failure into an empty string instead of an exception.
 */
package com.xiaomi.smarthome.library.bluetooth.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.xiaomi.smarthome.core.server.internal.plugin.util.ByteUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class AESCryptUtils {
    private static final String TAG = "AESCrypt";

    private static final String CHARSET = "UTF-8";
    private static final String AES_MODE = "AES/CBC/PKCS7Padding";
    private static final String HASH_ALGORITHM = "SHA-256";

    // AES密钥取 "miotsdk" 的SHA-256摘要字符串的前16位
    private static final String ENCRYPT_KEY = getHashStrBySHA256("miotsdk").substring(0, 16);


    // 向量,加密和解密向量必须一致
    private static final byte[] ivBytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0};

    private static SecretKeySpec generateKey(String cryptKey) throws Exception {
        // 使用SHA-256来生成AESkey
        MessageDigest mdigest = MessageDigest.getInstance(HASH_ALGORITHM);
        byte[] bytes = cryptKey.getBytes(CHARSET);
        mdigest.update(bytes, 0, bytes.length);
        byte[] dg = mdigest.digest();
        return new SecretKeySpec(dg, "AES");
    }

    /**
     * 加密
     *
     * @param cryptKey
     * @param data
     * @return
     * @throws Exception
     */
    public static String encrypt(String cryptKey, String data) throws Exception {
        SecretKeySpec key = generateKey(cryptKey);
        // Text is encoded as UTF-8, and padding rounds it up to whole 16-byte blocks. For example,
        // 5 input bytes give 16 bytes of ciphertext, which become 24 Base64 characters.
        byte[] encrypted = encrypt(key, ivBytes, data.getBytes(CHARSET));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private static byte[] encrypt(SecretKeySpec key, byte[] initParam,
                                  byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        IvParameterSpec ivParam = new IvParameterSpec(initParam);
        cipher.init(Cipher.ENCRYPT_MODE, key, ivParam);
        return cipher.doFinal(data);
    }

    /**
     * 解密
     *
     * @param password
     * @param data 需要解密内容，Base64
     * @return
     * @throws Exception
     */
    public static String decrypt(String password, String data) throws Exception {
        SecretKeySpec key = generateKey(password);
        // The input must be Base64 as produced by encrypt. A wrong password usually surfaces as a
        // padding exception from doFinal, which is thrown to the caller.
        byte[] dataByte = Base64.decode(data, Base64.NO_WRAP);
        byte[] decrypted = decrypt(key, ivBytes, dataByte);
        return new String(decrypted, CHARSET);
    }

    /**
     * 解密方法
     *
     * @param keyBytes 密钥
     * @param data 需要解密内容
     * @return
     * @throws Exception
     */
    public static String decrypt(byte[] keyBytes, byte[] data) throws Exception {
        // The key bytes are used as they are, so their length must be a valid AES key size (16, 24
        // or 32 bytes) or cipher init throws.
        SecretKeySpec key = new SecretKeySpec(keyBytes, "AES");
        byte[] decrypted = decrypt(key, ivBytes, data);
        return new String(decrypted, CHARSET);
    }

    private static byte[] decrypt(SecretKeySpec key, byte[] initParam,
                                  byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_MODE);
        IvParameterSpec ivParam = new IvParameterSpec(initParam);
        cipher.init(Cipher.DECRYPT_MODE, key, ivParam);
        return cipher.doFinal(data);
    }

    /**
     * 对一个字符串进行sha256，返回sha256事后的摘要信息，JAVA标准实现
     *
     * @param key
     */
    public static String getHashStrBySHA256(Object key) {
        // String.valueOf turns a null argument into "null". So null, empty, "0" and "null" all
        // yield an empty string rather than a hash.
        String hashKey = String.valueOf(key);
        if (TextUtils.isEmpty(hashKey) || TextUtils.equals(hashKey, "0") || TextUtils.equals(hashKey, "null")) {
            return "";
        }
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-256");
            // getBytes here uses the platform default charset, not the CHARSET constant that
            // generateKey uses.
            byte[] byteAuth = digester.digest(hashKey.getBytes());
            hashKey = ByteUtils.toHexString(byteAuth);
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        //优化摘要信息，去除高位的二个和低位的二个信息
        return hashKey.substring(2, hashKey.length() - 2);
    }

    /**
     * 把 MAC 或者 did 进行AES加密，向量为16位0，加密模式为CBC，密钥ENCRYPT_KEY
     *
     * @param macdid 需要加密的MAC 或者 did
     * @return 加密后的字符串（这里讲二进制转换为16进制字符串）
     */
    public static String getAESEncryptMacDid(String macdid) {
        if (TextUtils.isEmpty(macdid)) {
            return "";
        }
        byte[] btAesEncrypter = null;
        try {
            IvParameterSpec zeroiv = new IvParameterSpec(new byte[16]);
            SecretKeySpec key2 = new SecretKeySpec(ENCRYPT_KEY.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key2, zeroiv);
            // A 17-character MAC such as AA:BB:CC:DD:EE:FF is 17 UTF-8 bytes and pads to 32 bytes
            // of ciphertext before the hex conversion.
            btAesEncrypter = cipher.doFinal(macdid.getBytes("utf-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Any exception leaves the array null. Callers then get an empty string and cannot tell a
        // failure from empty input.
        if (btAesEncrypter != null) {
            return ByteUtils.toHexString(btAesEncrypter);
        } else {
            return "";
        }
    }

    /**
     * 把 信息 进行AES加密，向量为16位0，加密模式为CBC，密钥由mkey生成
     *
     * @param msg  需要加密的字符串
     * @param mkey AES加密的key 需要做SHA256转化
     * @return 加密后的字符串（这里讲二进制转换为16进制字符串）
     */
    public static String getAESEncryptString(String msg, String mkey) {
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(mkey)) {
            return "";
        }
        byte[] btAesEncrypter = null;
        try {
            IvParameterSpec zeroiv = new IvParameterSpec(new byte[16]);
            // If mkey is "0" or "null", the hash helper returns an empty string and substring
            // throws. The catch below turns that into an empty result.
            String aesKey = getHashStrBySHA256(mkey).substring(0, 16);
            SecretKeySpec key2 = new SecretKeySpec(aesKey.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key2, zeroiv);
            btAesEncrypter = cipher.doFinal(msg.getBytes("utf-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (btAesEncrypter != null) {
            return ByteUtils.toHexString(btAesEncrypter);
        } else {
            return "";
        }

    }
}
