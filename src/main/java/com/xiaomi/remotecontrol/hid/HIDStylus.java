/*
 * Encodes a stylus state as an 11-byte report in hex: the flags byte, then x, y, pressure, xTilt
 * and yTilt as little-endian 16-bit values, giving 22 hex digits.
 */
package com.xiaomi.remotecontrol.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HIDStylus {
    public byte flags;

    public short x;

    public short y;

    public short pressure;

    public short xTilt;

    public short yTilt;

    public String toHex() {
        ByteBuffer buffer = ByteBuffer.allocate(11);
        // Little-endian order puts the low byte first: x=0x1234 is written as "3412". One flags
        // byte plus five shorts is 11 bytes, which fills the allocation exactly.
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(this.flags);
        buffer.putShort(this.x);
        buffer.putShort(this.y);
        buffer.putShort(this.pressure);
        buffer.putShort(this.xTilt);
        buffer.putShort(this.yTilt);

        byte[] byteArray = buffer.array();
        return bytesToHex(byteArray);
    }

    public String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // A boxed Byte is formatted as an unsigned 8-bit value, so -1 prints as FF without
            // masking.
            String hex = String.format("%02X", b);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    /**
     * The first four entries are bit values to OR into flags. The MAX entries are numeric limits:
     * for example, PEN_PRESSURE_MAX is 0x2000 = 8192. These do not fit in the one-byte flags field
     * but do fit the short fields.
     */
    public enum TouchFlag {
        NONE(0x00),
        PEN_TIP_SWITCH(0x01),
        PEN_BARREL_SWITCH(0x02),
        PEN_IN_RANGE(0x10),
        PEN_PRESSURE_MAX(0x2000),
        PEN_TILT_MAX(9000),
        PEN_X_LOGICAL_MAX(21240),
        PEN_Y_LOGICAL_MAX(15980);

        private final int value;

        TouchFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
