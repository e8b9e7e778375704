/*
 * Holds a mouse state in public int fields and encodes it as a hex report. ButtonFlag supplies the
 * button bits, which combine by OR.
 */
package com.xiaomi.remotecontrol.hid;

public class HIDMouse {
    public int buttons;
    public int absoluteX;
    public int absoluteY;
    public int wheel;

    /**
     * Only bytes 0 to 3 are filled; bytes 4 to 7 stay zero, so the output is always 16 hex digits.
     * Each int is truncated to its low byte. For example, buttons=1, absoluteX=10, absoluteY=20,
     * wheel=-1 gives "010A14FF00000000".
     */
    public String toHex() {
        byte[] arrays = new byte[8];
        arrays[0] = (byte) buttons;
        arrays[1] = (byte) absoluteX;
        arrays[2] = (byte) absoluteY;
        arrays[3] = (byte) wheel;
        return bytesToHex(arrays);
    }

    public String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            String hex = String.format("%02X", b & 0xFF);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    @Override
    public String toString() {
        return "HIDMouse{" +
                ", buttons=" + buttons +
                ", absoluteX=" + absoluteX +
                ", absoluteY=" + absoluteY +
                ", wheel=" + wheel +
                '}';
    }

    public enum ButtonFlag {
        NONE(0x0),
        MOUSE_BUTTON_LEFT(0x1),
        MOUSE_BUTTON_RIGHT(0x2),
        MOUSE_BUTTON_MIDDLE(0x4);

        private final int value;

        ButtonFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
