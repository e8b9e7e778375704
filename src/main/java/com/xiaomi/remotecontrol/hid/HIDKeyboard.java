/*
 * Holds one keyboard state and encodes it as an 8-byte report in hex. The bytes are the modifier
 * bits, a reserved byte (0 unless set), then up to six key codes. The setters fill the fields, and
 * toHex reads them when it is called, so set every key before encoding. Unused keys stay 0.
 */
package com.xiaomi.remotecontrol.hid;

public class HIDKeyboard {

    private int modifiers;
    private int reserved = 0;
    private int key1;
    private int key2;
    private int key3;
    private int key4;
    private int key5;
    private int key6;

    /**
     * Each int is cast to a byte, so only its low 8 bits are kept: 0x104 is written as 04. For
     * example, modifiers 0x02 and key1 0x04 with the rest zero give "0200040000000000".
     */
    public String toHex() {
        byte[] arrays = new byte[8];
        arrays[0] = (byte) modifiers;
        arrays[1] = (byte) reserved;
        arrays[2] = (byte) key1;
        arrays[3] = (byte) key2;
        arrays[4] = (byte) key3;
        arrays[5] = (byte) key4;
        arrays[6] = (byte) key5;
        arrays[7] = (byte) key6;
        return bytesToHex(arrays);
    }

    public String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xFF yields 0 to 255, so each byte becomes exactly two hex digits:
            // (byte)0xE0 prints as E0, not as a sign-extended value.
            String hex = String.format("%02X", b & 0xFF);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public void setKey6(int key6) {
        this.key6 = key6;
    }

    public void setKey5(int key5) {
        this.key5 = key5;
    }

    public void setKey4(int key4) {
        this.key4 = key4;
    }

    public void setKey3(int key3) {
        this.key3 = key3;
    }

    public void setKey2(int key2) {
        this.key2 = key2;
    }

    public void setKey1(int key1) {
        this.key1 = key1;
    }

    public int getReserved() {
        return reserved;
    }

    public void setReserved(int reserved) {
        this.reserved = reserved;
    }

    public void setModifiers(int modifiers) {
        this.modifiers = modifiers;
    }

    @Override
    public String toString() {
        return "HIDKeyboard{" +
                ", modifiers=" + modifiers +
                ", reserved=" + reserved +
                ", key1=" + key1 +
                ", key2=" + key2 +
                ", key3=" + key3 +
                ", key4=" + key4 +
                ", key5=" + key5 +
                ", key6=" + key6 +
                '}';
    }

    /**
     * Left-side modifiers use the low nibble (ctrl 0x01, shift 0x02, alt 0x04, win 0x08) and
     * right-side modifiers the high nibble. Flags combine by OR: left ctrl plus left shift gives
     * 0x03.
     */
    public enum ModifierFlag {
        NONE(0x00),
        META_ALT_LEFT_ON(0x04),
        META_ALT_RIGHT_ON(0x40),
        META_SHIFT_LEFT_ON(0x02),
        META_SHIFT_RIGHT_ON(0x20),
        META_CTRL_LEFT_ON(0x01),
        META_CTRL_RIGHT_ON(0x10),
        META_WIN_LEFT_ON(0x08),
        META_WIN_RIGHT_ON(0x80);

        private final int value;

        ModifierFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
