/*
 * Translates integer key values into keyboard usage codes for HID reports. The static block fills
 * a single shared lookup map from those integers to the constants of the nested usage-ID enum, and
 * filter looks a value up and returns the constant's numeric code. A value with no entry in the
 * map comes back as 0, the code of S_KEY_NONE, so callers receive an int for any input and need no
 * separate check for a miss. No call order is needed, because the map is complete once the class
 * has loaded.
 */
package com.xiaomi.remotecontrol.hid;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Holds only static members, so the lookup table is shared by every caller in the process.
 */
public class HidKeyMatcher {

    /**
     * Each constant carries the code that filter returns for it, and the codes are not contiguous:
     * 0x02, 0x03, 0x76, 0x82 to 0x84 and other ranges have no constant at all.
     */
    public enum HID_USAGE_ID {
        /**
         * Its code 0 is the default that filter returns for any key value missing from
         * KEYS_MATCHER.
         */
        S_KEY_NONE(0x00),
        /**
         * No entry in KEYS_MATCHER maps to this constant, so filter never returns 0x01.
         */
        S_KEY_ERR_OVF(0x01),
        S_KEY_A(0x04),
        S_KEY_B(0x05),
        S_KEY_C(0x06),
        S_KEY_D(0x07),
        S_KEY_E(0x08),
        S_KEY_F(0x09),
        S_KEY_G(0x0a),
        S_KEY_H(0x0b),
        S_KEY_I(0x0c),
        S_KEY_J(0x0d),
        S_KEY_K(0x0e),
        S_KEY_L(0x0f),
        S_KEY_M(0x10),
        S_KEY_N(0x11),
        S_KEY_O(0x12),
        S_KEY_P(0x13),
        S_KEY_Q(0x14),
        S_KEY_R(0x15),
        S_KEY_S(0x16),
        S_KEY_T(0x17),
        S_KEY_U(0x18),
        S_KEY_V(0x19),
        S_KEY_W(0x1a),
        S_KEY_X(0x1b),
        S_KEY_Y(0x1c),
        S_KEY_Z(0x1d),

        /**
         * Digit codes run 1 to 9 first and then 0, so S_KEY_0 comes after S_KEY_9 rather than
         * before S_KEY_1.
         */
        S_KEY_1(0x1e),
        S_KEY_2(0x1f),
        S_KEY_3(0x20),
        S_KEY_4(0x21),
        S_KEY_5(0x22),
        S_KEY_6(0x23),
        S_KEY_7(0x24),
        S_KEY_8(0x25),
        S_KEY_9(0x26),
        S_KEY_0(0x27),

        S_KEY_ENTER(0x28),
        S_KEY_ESC(0x29),
        S_KEY_BACKSPACE(0x2a),
        S_KEY_TAB(0x2b),
        S_KEY_SPACE(0x2c),

        S_KEY_MINUS(0x2d),
        S_KEY_EQUAL(0x2e),
        S_KEY_LEFTBRACE(0x2f),
        S_KEY_RIGHTBRACE(0x30),
        S_KEY_BACKSLASH(0x31),
        S_KEY_HASHTILDE(0x32),
        S_KEY_SEMICOLON(0x33),
        S_KEY_APOSTROPHE(0x34),
        S_KEY_GRAVE(0x35),
        S_KEY_COMMA(0x36),
        S_KEY_DOT(0x37),
        S_KEY_SLASH(0x38),
        S_KEY_CAPSLOCK(0x39),

        S_KEY_F1(0x3a),
        S_KEY_F2(0x3b),
        S_KEY_F3(0x3c),
        S_KEY_F4(0x3d),
        S_KEY_F5(0x3e),
        S_KEY_F6(0x3f),
        S_KEY_F7(0x40),
        S_KEY_F8(0x41),
        S_KEY_F9(0x42),
        S_KEY_F10(0x43),
        S_KEY_F11(0x44),
        S_KEY_F12(0x45),

        S_KEY_SYSRQ(0x46),
        S_KEY_SCROLLLOCK(0x47),
        S_KEY_PAUSE(0x48),
        S_KEY_INSERT(0x49),
        S_KEY_HOME(0x4a),
        S_KEY_PAGEUP(0x4b),
        S_KEY_DELETE(0x4c),
        S_KEY_END(0x4d),
        S_KEY_PAGEDOWN(0x4e),
        S_KEY_RIGHT(0x4f),
        S_KEY_LEFT(0x50),
        S_KEY_DOWN(0x51),
        S_KEY_UP(0x52),

        S_KEY_NUMLOCK(0x53),
        S_KEY_KPSLASH(0x54),
        S_KEY_KPASTERISK(0x55),
        S_KEY_KPMINUS(0x56),
        S_KEY_KPPLUS(0x57),
        S_KEY_KPENTER(0x58),
        /**
         * Keypad digits follow the same order, with KP1 to KP9 at 0x59 to 0x61 and KP0 after them
         * at 0x62.
         */
        S_KEY_KP1(0x59),
        S_KEY_KP2(0x5a),
        S_KEY_KP3(0x5b),
        S_KEY_KP4(0x5c),
        S_KEY_KP5(0x5d),
        S_KEY_KP6(0x5e),
        S_KEY_KP7(0x5f),
        S_KEY_KP8(0x60),
        S_KEY_KP9(0x61),
        S_KEY_KP0(0x62),
        S_KEY_KPDOT(0x63),

        S_KEY_102ND(0x64),
        S_KEY_PROPS(0x65),
        S_KEY_POWER(0x66),
        S_KEY_KPEQUAL(0x67),

        S_KEY_F13(0x68),
        S_KEY_F14(0x69),
        S_KEY_F15(0x6a),
        S_KEY_F16(0x6b),
        S_KEY_F17(0x6c),
        S_KEY_F18(0x6d),
        S_KEY_F19(0x6e),
        S_KEY_F20(0x6f),
        S_KEY_F21(0x70),
        S_KEY_F22(0x71),
        S_KEY_F23(0x72),
        S_KEY_F24(0x73),

        S_KEY_OPEN(0x74),
        S_KEY_HELP(0x75),
        /**
         * 0x76 is skipped between HELP and FRONT, so FRONT is not HELP plus one.
         */
        S_KEY_FRONT(0x77),
        S_KEY_STOP(0x78),
        S_KEY_AGAIN(0x79),
        S_KEY_UNDO(0x7a),
        S_KEY_CUT(0x7b),
        S_KEY_COPY(0x7c),
        S_KEY_PASTE(0x7d),
        S_KEY_FIND(0x7e),
        S_KEY_MUTE(0x7f),
        S_KEY_VOLUMEUP(0x80),
        S_KEY_VOLUMEDOWN(0x81),

        S_KEY_KPCOMMA(0x85),
        S_KEY_RO(0x87),
        S_KEY_KATAKANAHIRAGANA(0x88),
        S_KEY_YEN(0x89),
        S_KEY_HENKAN(0x8a),
        S_KEY_MUHENKAN(0x8b),
        S_KEY_KPJPCOMMA(0x8c),

        S_KEY_HANGEUL(0x90),
        S_KEY_HANJA(0x91),
        S_KEY_KATAKANA(0x92),
        S_KEY_HIRAGANA(0x93),
        S_KEY_ZENKAKUHANKAKU(0x94),

        S_KEY_KPLEFTPAREN(0xb6),
        S_KEY_KPRIGHTPAREN(0xb7),

        /**
         * The eight modifier codes sit together at 0xe0 to 0xe7, separate from the ordinary key
         * range.
         */
        S_KEY_LEFTCTRL(0xe0),
        S_KEY_LEFTSHIFT(0xe1),
        S_KEY_LEFTALT(0xe2),
        S_KEY_LEFTMETA(0xe3),
        S_KEY_RIGHTCTRL(0xe4),
        S_KEY_RIGHTSHIFT(0xe5),
        S_KEY_RIGHTALT(0xe6),
        S_KEY_RIGHTMETA(0xe7),

        /**
         * The media constants continue straight after the modifiers, from 0xe8 up to 0xfb.
         */
        S_KEY_MEDIA_PLAYPAUSE(0xe8),
        S_KEY_MEDIA_STOPCD(0xe9),
        S_KEY_MEDIA_PREVIOUSSONG(0xea),
        S_KEY_MEDIA_NEXTSONG(0xeb),
        S_KEY_MEDIA_EJECTCD(0xec),
        S_KEY_MEDIA_VOLUMEUP(0xed),
        S_KEY_MEDIA_VOLUMEDOWN(0xee),
        S_KEY_MEDIA_MUTE(0xef),
        S_KEY_MEDIA_WWW(0xf0),
        S_KEY_MEDIA_BACK(0xf1),
        S_KEY_MEDIA_FORWARD(0xf2),
        S_KEY_MEDIA_STOP(0xf3),
        S_KEY_MEDIA_FIND(0xf4),
        S_KEY_MEDIA_SCROLLUP(0xf5),
        S_KEY_MEDIA_SCROLLDOWN(0xf6),
        S_KEY_MEDIA_EDIT(0xf7),
        S_KEY_MEDIA_SLEEP(0xf8),
        S_KEY_MEDIA_COFFEE(0xf9),
        S_KEY_MEDIA_REFRESH(0xfa),
        S_KEY_MEDIA_CALC(0xfb);

        /**
         * Set once by the constructor and final afterwards, so a constant's code cannot change at
         * runtime.
         */
        private final int value;

        HID_USAGE_ID(int v) {
            this.value = v;
        }

        /**
         * filter returns this int, not the constant, so callers only ever see the raw code.
         */
        public int getValue() {
            return this.value;
        }
    }

    /**
     * Public, static and a mutable HashMap, so a put from any other code changes what filter
     * returns for that key. A repeated key would keep only the value from its last put.
     */
    public static final Map<Integer, HID_USAGE_ID> KEYS_MATCHER = new HashMap<>();

    static {
        // Both 4 and 111 map to ESC, so the table cannot be inverted: the code 0x29 does not
        // identify a single input value.
        KEYS_MATCHER.put(4, HID_USAGE_ID.S_KEY_ESC);
        // Input 7 gives S_KEY_0 (0x27) while 8 gives S_KEY_1 (0x1e). Because of the enum's digit
        // order, the digits cannot be computed as a fixed offset from the input.
        KEYS_MATCHER.put(7, HID_USAGE_ID.S_KEY_0);
        KEYS_MATCHER.put(8, HID_USAGE_ID.S_KEY_1);
        KEYS_MATCHER.put(9, HID_USAGE_ID.S_KEY_2);
        KEYS_MATCHER.put(10, HID_USAGE_ID.S_KEY_3);
        KEYS_MATCHER.put(11, HID_USAGE_ID.S_KEY_4);
        KEYS_MATCHER.put(12, HID_USAGE_ID.S_KEY_5);
        KEYS_MATCHER.put(13, HID_USAGE_ID.S_KEY_6);
        KEYS_MATCHER.put(14, HID_USAGE_ID.S_KEY_7);
        KEYS_MATCHER.put(15, HID_USAGE_ID.S_KEY_8);
        KEYS_MATCHER.put(16, HID_USAGE_ID.S_KEY_9);
        KEYS_MATCHER.put(19, HID_USAGE_ID.S_KEY_UP);
        KEYS_MATCHER.put(20, HID_USAGE_ID.S_KEY_DOWN);
        KEYS_MATCHER.put(21, HID_USAGE_ID.S_KEY_LEFT);
        KEYS_MATCHER.put(22, HID_USAGE_ID.S_KEY_RIGHT);
        KEYS_MATCHER.put(24, HID_USAGE_ID.S_KEY_VOLUMEUP);
        KEYS_MATCHER.put(25, HID_USAGE_ID.S_KEY_VOLUMEDOWN);
        KEYS_MATCHER.put(26, HID_USAGE_ID.S_KEY_POWER);
        // The letters are one-to-one and consecutive on both sides, so every input from 29 to 54
        // maps to its code minus 25. For example, 29 gives A at 0x04 and 54 gives Z at 0x1d.
        KEYS_MATCHER.put(29, HID_USAGE_ID.S_KEY_A);
        KEYS_MATCHER.put(30, HID_USAGE_ID.S_KEY_B);
        KEYS_MATCHER.put(31, HID_USAGE_ID.S_KEY_C);
        KEYS_MATCHER.put(32, HID_USAGE_ID.S_KEY_D);
        KEYS_MATCHER.put(33, HID_USAGE_ID.S_KEY_E);
        KEYS_MATCHER.put(34, HID_USAGE_ID.S_KEY_F);
        KEYS_MATCHER.put(35, HID_USAGE_ID.S_KEY_G);
        KEYS_MATCHER.put(36, HID_USAGE_ID.S_KEY_H);
        KEYS_MATCHER.put(37, HID_USAGE_ID.S_KEY_I);
        KEYS_MATCHER.put(38, HID_USAGE_ID.S_KEY_J);
        KEYS_MATCHER.put(39, HID_USAGE_ID.S_KEY_K);
        KEYS_MATCHER.put(40, HID_USAGE_ID.S_KEY_L);
        KEYS_MATCHER.put(41, HID_USAGE_ID.S_KEY_M);
        KEYS_MATCHER.put(42, HID_USAGE_ID.S_KEY_N);
        KEYS_MATCHER.put(43, HID_USAGE_ID.S_KEY_O);
        KEYS_MATCHER.put(44, HID_USAGE_ID.S_KEY_P);
        KEYS_MATCHER.put(45, HID_USAGE_ID.S_KEY_Q);
        KEYS_MATCHER.put(46, HID_USAGE_ID.S_KEY_R);
        KEYS_MATCHER.put(47, HID_USAGE_ID.S_KEY_S);
        KEYS_MATCHER.put(48, HID_USAGE_ID.S_KEY_T);
        KEYS_MATCHER.put(49, HID_USAGE_ID.S_KEY_U);
        KEYS_MATCHER.put(50, HID_USAGE_ID.S_KEY_V);
        KEYS_MATCHER.put(51, HID_USAGE_ID.S_KEY_W);
        KEYS_MATCHER.put(52, HID_USAGE_ID.S_KEY_X);
        KEYS_MATCHER.put(53, HID_USAGE_ID.S_KEY_Y);
        KEYS_MATCHER.put(54, HID_USAGE_ID.S_KEY_Z);
        KEYS_MATCHER.put(55, HID_USAGE_ID.S_KEY_COMMA);
        KEYS_MATCHER.put(56, HID_USAGE_ID.S_KEY_DOT);
        // Inputs 57 to 60 go to the left and right Alt and Shift modifiers. The Ctrl and Meta
        // modifiers come later, at 113/114 and 117/118.
        KEYS_MATCHER.put(57, HID_USAGE_ID.S_KEY_LEFTALT);
        KEYS_MATCHER.put(58, HID_USAGE_ID.S_KEY_RIGHTALT);
        KEYS_MATCHER.put(59, HID_USAGE_ID.S_KEY_LEFTSHIFT);
        KEYS_MATCHER.put(60, HID_USAGE_ID.S_KEY_RIGHTSHIFT);
        KEYS_MATCHER.put(61, HID_USAGE_ID.S_KEY_TAB);
        KEYS_MATCHER.put(62, HID_USAGE_ID.S_KEY_SPACE);
        KEYS_MATCHER.put(64, HID_USAGE_ID.S_KEY_MEDIA_WWW);
        KEYS_MATCHER.put(66, HID_USAGE_ID.S_KEY_ENTER);
        KEYS_MATCHER.put(67, HID_USAGE_ID.S_KEY_BACKSPACE);
        KEYS_MATCHER.put(68, HID_USAGE_ID.S_KEY_GRAVE);
        KEYS_MATCHER.put(69, HID_USAGE_ID.S_KEY_MINUS);
        KEYS_MATCHER.put(70, HID_USAGE_ID.S_KEY_EQUAL);
        KEYS_MATCHER.put(71, HID_USAGE_ID.S_KEY_LEFTBRACE);
        KEYS_MATCHER.put(72, HID_USAGE_ID.S_KEY_RIGHTBRACE);
        KEYS_MATCHER.put(73, HID_USAGE_ID.S_KEY_BACKSLASH);
        KEYS_MATCHER.put(74, HID_USAGE_ID.S_KEY_SEMICOLON);
        KEYS_MATCHER.put(75, HID_USAGE_ID.S_KEY_APOSTROPHE);
        KEYS_MATCHER.put(76, HID_USAGE_ID.S_KEY_SLASH);
        KEYS_MATCHER.put(85, HID_USAGE_ID.S_KEY_MEDIA_PLAYPAUSE);
        KEYS_MATCHER.put(86, HID_USAGE_ID.S_KEY_MEDIA_STOPCD);
        KEYS_MATCHER.put(87, HID_USAGE_ID.S_KEY_MEDIA_NEXTSONG);
        KEYS_MATCHER.put(88, HID_USAGE_ID.S_KEY_MEDIA_PREVIOUSSONG);
        KEYS_MATCHER.put(92, HID_USAGE_ID.S_KEY_PAGEUP);
        KEYS_MATCHER.put(93, HID_USAGE_ID.S_KEY_PAGEDOWN);
        KEYS_MATCHER.put(111, HID_USAGE_ID.S_KEY_ESC);
        KEYS_MATCHER.put(112, HID_USAGE_ID.S_KEY_DELETE);
        KEYS_MATCHER.put(113, HID_USAGE_ID.S_KEY_LEFTCTRL);
        KEYS_MATCHER.put(114, HID_USAGE_ID.S_KEY_RIGHTCTRL);
        KEYS_MATCHER.put(115, HID_USAGE_ID.S_KEY_CAPSLOCK);
        KEYS_MATCHER.put(116, HID_USAGE_ID.S_KEY_SCROLLLOCK);
        KEYS_MATCHER.put(117, HID_USAGE_ID.S_KEY_LEFTMETA);
        KEYS_MATCHER.put(118, HID_USAGE_ID.S_KEY_RIGHTMETA);
        KEYS_MATCHER.put(120, HID_USAGE_ID.S_KEY_SYSRQ);
        KEYS_MATCHER.put(121, HID_USAGE_ID.S_KEY_PAUSE);
        KEYS_MATCHER.put(122, HID_USAGE_ID.S_KEY_HOME);
        KEYS_MATCHER.put(123, HID_USAGE_ID.S_KEY_END);
        KEYS_MATCHER.put(124, HID_USAGE_ID.S_KEY_INSERT);
        KEYS_MATCHER.put(125, HID_USAGE_ID.S_KEY_MEDIA_FORWARD);
        KEYS_MATCHER.put(129, HID_USAGE_ID.S_KEY_MEDIA_EJECTCD);
        // The function keys are consecutive on both sides, so input 131 plus n maps to F1 plus n
        // for n from 0 to 11. For example, 142 gives F12 at 0x45.
        KEYS_MATCHER.put(131, HID_USAGE_ID.S_KEY_F1);
        KEYS_MATCHER.put(132, HID_USAGE_ID.S_KEY_F2);
        KEYS_MATCHER.put(133, HID_USAGE_ID.S_KEY_F3);
        KEYS_MATCHER.put(134, HID_USAGE_ID.S_KEY_F4);
        KEYS_MATCHER.put(135, HID_USAGE_ID.S_KEY_F5);
        KEYS_MATCHER.put(136, HID_USAGE_ID.S_KEY_F6);
        KEYS_MATCHER.put(137, HID_USAGE_ID.S_KEY_F7);
        KEYS_MATCHER.put(138, HID_USAGE_ID.S_KEY_F8);
        KEYS_MATCHER.put(139, HID_USAGE_ID.S_KEY_F9);
        KEYS_MATCHER.put(140, HID_USAGE_ID.S_KEY_F10);
        KEYS_MATCHER.put(141, HID_USAGE_ID.S_KEY_F11);
        KEYS_MATCHER.put(142, HID_USAGE_ID.S_KEY_F12);
        KEYS_MATCHER.put(143, HID_USAGE_ID.S_KEY_NUMLOCK);
        // The input runs 144 to 153 in order 0 to 9, which the enum stores as KP0 at 0x62 followed
        // by KP1 to KP9 at 0x59 to 0x61. Input 144 gives 0x62, but 145 gives 0x59.
        KEYS_MATCHER.put(144, HID_USAGE_ID.S_KEY_KP0);
        KEYS_MATCHER.put(145, HID_USAGE_ID.S_KEY_KP1);
        KEYS_MATCHER.put(146, HID_USAGE_ID.S_KEY_KP2);
        KEYS_MATCHER.put(147, HID_USAGE_ID.S_KEY_KP3);
        KEYS_MATCHER.put(148, HID_USAGE_ID.S_KEY_KP4);
        KEYS_MATCHER.put(149, HID_USAGE_ID.S_KEY_KP5);
        KEYS_MATCHER.put(150, HID_USAGE_ID.S_KEY_KP6);
        KEYS_MATCHER.put(151, HID_USAGE_ID.S_KEY_KP7);
        KEYS_MATCHER.put(152, HID_USAGE_ID.S_KEY_KP8);
        KEYS_MATCHER.put(153, HID_USAGE_ID.S_KEY_KP9);
        KEYS_MATCHER.put(154, HID_USAGE_ID.S_KEY_KPSLASH);
        KEYS_MATCHER.put(155, HID_USAGE_ID.S_KEY_KPASTERISK);
        KEYS_MATCHER.put(156, HID_USAGE_ID.S_KEY_KPMINUS);
        KEYS_MATCHER.put(157, HID_USAGE_ID.S_KEY_KPPLUS);
        KEYS_MATCHER.put(158, HID_USAGE_ID.S_KEY_KPDOT);
        KEYS_MATCHER.put(159, HID_USAGE_ID.S_KEY_KPCOMMA);
        KEYS_MATCHER.put(160, HID_USAGE_ID.S_KEY_KPENTER);
        KEYS_MATCHER.put(161, HID_USAGE_ID.S_KEY_KPEQUAL);
        KEYS_MATCHER.put(162, HID_USAGE_ID.S_KEY_KPLEFTPAREN);
        KEYS_MATCHER.put(163, HID_USAGE_ID.S_KEY_KPRIGHTPAREN);
        KEYS_MATCHER.put(164, HID_USAGE_ID.S_KEY_MUTE);
        // Added after the larger keys, but insertion order has no effect on lookups because no key
        // in this block appears twice.
        KEYS_MATCHER.put(82, HID_USAGE_ID.S_KEY_PROPS);
    }

    /**
     * Accepts any int, including negative values. Each input is boxed and looked up, and a miss
     * yields 0. For example, filter(29) returns 4, filter(4) returns 41 and filter(0) returns 0.
     */
    public static int filter(int keyValue) {
        // With the S_KEY_NONE default, a null can only come from a key that is present but mapped
        // to null. In that case requireNonNull throws NullPointerException instead of returning a
        // code.
        return Objects.requireNonNull(KEYS_MATCHER.getOrDefault(
                keyValue,
                HidKeyMatcher.HID_USAGE_ID.S_KEY_NONE
        )).getValue();
    }
}
