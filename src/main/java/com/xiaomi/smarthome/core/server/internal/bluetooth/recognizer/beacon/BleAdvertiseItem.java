package com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon;

/**
 * One AD structure of a BLE advertisement: its length byte, its type (e.g. 9 = complete local
 * name) and its data.
 */
public class BleAdvertiseItem {

    public int type;
    public int len;
    public byte[] bytes;

    @Override
    public String toString() {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
        }
        return "type=0x" + Integer.toHexString(type) + " len=" + len + " bytes=" + hex;
    }
}
