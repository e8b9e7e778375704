/*
 * Encodes up to four touch contacts, each a flags byte plus little-endian x and y, followed by
 * scan time, contact count and the button byte, as a hex report. Unused contact slots keep their
 * zero defaults.
 */
package com.xiaomi.remotecontrol.hid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class HIDTouchPad {

    public byte flags1;

    public short x1;

    public short y1;

    public byte flags2;

    public short x2;

    public short y2;

    public byte flags3;

    public short x3;

    public short y3;

    public byte flags4;

    public short x4;

    public short y4;

    public short scanTime;

    public byte contactCount;

    public byte button;

    public String toHex() {
        // Four contacts of 5 bytes each (20) plus scanTime (2), contactCount (1) and button (1)
        // total 24 bytes, matching the allocation. Adding a field without growing it makes the put
        // calls throw BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(24);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        buffer.put(this.flags1);
        buffer.putShort(this.x1);
        buffer.putShort(this.y1);

        buffer.put(this.flags2);
        buffer.putShort(this.x2);
        buffer.putShort(this.y2);

        buffer.put(this.flags3);
        buffer.putShort(this.x3);
        buffer.putShort(this.y3);

        buffer.put(this.flags4);
        buffer.putShort(this.x4);
        buffer.putShort(this.y4);

        buffer.putShort(this.scanTime);
        buffer.put(this.contactCount);
        buffer.put(this.button);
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

    /**
     * The first four entries are bit values for the button byte. The rest are limits: logical x
     * runs 0 to 2879 and y 0 to 1799, and TOUCHPAD_EDGE_MARGIN is 30.
     */
    public enum INFO {
        NONE(0x00),
        TOUCHPAD_BTN_LEFT(0x01),
        TOUCHPAD_BTN_RIGHT(0x02),
        TOUCHPAD_BTN_MIDDLE(0x04),
        LOGICAL_TOUCHPAD_X_MAX(2879),
        LOGICAL_TOUCHPAD_Y_MAX(1799),
        TOUCHPAD_EDGE_MARGIN(30);

        private final int value;

        INFO(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
