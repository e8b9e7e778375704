/*
 * Static helpers for Bluetooth binding: look up bind style and product id through the core
 * provider and the Bluetooth cache, derive per-device byte arrays with BLECipher from a cached MAC
 * property, and produce random 12-byte tokens and 12-byte MD5 slices.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth;

import android.text.TextUtils;

import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache;
import com.xiaomi.smarthome.device.bluetooth.security.BLECipher;
import com.xiaomi.smarthome.library.common.util.ByteUtils;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

public class BluetoothHelper {

    /**
     * Shared across calls so tokens come from one seeded generator instead of a new one each time.
     */
    private static final SecureRandom sTokenRandom = new SecureRandom();

    public static int getBindStyle(int productId) {
        String model = BluetoothService.getBleCoreProvider().getModelByProductId(productId);
        return getBindStyle(model);
    }

    public static int getBindStyle(String model) {
        return BluetoothService.getBleCoreProvider().getBluetoothBindStyle(model);
    }

    /**
     * Both mix methods feed BLECipher the cached property for this MAC plus the caller's token.
     */
    public static byte[] mixA(String mac, int token) {
        return BLECipher.mixA(BluetoothCache.getPropSMac(mac), token);
    }

    public static byte[] mixB(String mac, int token) {
        return BLECipher.mixB(BluetoothCache.getPropSMac(mac), token);
    }

    public static byte[] generateToken() {
        byte[] bt = new byte[12];
        sTokenRandom.nextBytes(bt);
        return bt;
    }

    /**
     * An MD5 digest is 16 bytes, so k is 8 and the slice covers indexes 2 to 13, the middle 12
     * bytes. The string is encoded with the platform default charset. Returns null if MD5 is
     * unavailable.
     */
    public static byte[] MD5_12(String s) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(s.getBytes());
        byte[] out = md.digest();
        if (out.length >= 12) {
            int k = out.length / 2;
            return Arrays.copyOfRange(out, k - 6, k + 6);
        } else {
            return ByteUtils.EMPTY_BYTES;
        }
    }

    public static boolean checkBindStyle(int productId) {
        int bindStyle = getBindStyle(productId);
        // Only styles 1 and 2 pass.
        return bindStyle == 1 || bindStyle == 2;
    }

    /**
     * A cached id of zero or less falls back to a lookup by cached model; with no model the cached
     * value is returned unchanged, so callers can get zero or a negative id.
     */
    public static int getProductId(String mac) {
        int productId = BluetoothCache.getPropProductId(mac);
        if (productId <= 0) {
            String model = BluetoothCache.getPropModel(mac);
            if (!TextUtils.isEmpty(model)) {
                productId = BluetoothService.getBleCoreProvider().getProductIdByModel(model);
            }
        }
        return productId;
    }
}
