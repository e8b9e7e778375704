/*
 * Encodes a single touch contact as a 7-byte report in hex (14 digits): flags, contact identifier,
 * little-endian x and y, then contact count.
 */
package com.xiaomi.remotecontrol.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HIDTouchScreen {

    public byte flags;

    public byte contactIndentifier;

    public short x;

    public short y;

    public byte contactCount;

    public String toHex() {
        ByteBuffer buffer = ByteBuffer.allocate(7);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(this.flags);
        buffer.put(this.contactIndentifier);
        buffer.putShort(this.x);
        buffer.putShort(this.y);
        buffer.put(this.contactCount);
        byte[] byteArray = buffer.array();
        return bytesToHex(byteArray);
    }

    public String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = String.format("%02X", b);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public enum Flag {
        NONE(0x0),
        TOUCH_TIP_SWITCH(0x1),
        TOUCH_IN_RANGE(0x2),
        /**
         * 0x7FFF is 32767, the largest positive short. Coordinates up to this value stay
         * non-negative in the signed x and y fields.
         */
        TOUCH_PHYSICAL_MAX(0x7FFF);

        private final int value;

        Flag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
