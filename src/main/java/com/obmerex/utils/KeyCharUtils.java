package com.obmerex.utils;

import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * Key labels for Android key codes, in the vocabulary the keyboard messages use: letters "a".."z",
 * digits "0".."9", punctuation as the character itself, and names such as "Enter", "BackSpace",
 * "Space", "Tab", "Esc", "Delete", "Up", "F5", "Ctrl", "Shift", "Alt", "Win" (right-hand
 * modifiers "RightCtrl" and so on, so both sides can be held at once). Every key code maps to
 * its own label, so a label can identify a held key.
 */
public final class KeyCharUtils {

    private static final Map<Integer, String> LABELS = new HashMap<>();

    static {
        for (int i = 0; i < 26; i++) {
            LABELS.put(KeyEvent.KEYCODE_A + i, String.valueOf((char) ('a' + i)));
        }
        for (int i = 0; i <= 9; i++) {
            LABELS.put(KeyEvent.KEYCODE_0 + i, String.valueOf((char) ('0' + i)));
            LABELS.put(KeyEvent.KEYCODE_NUMPAD_0 + i, "Num" + i);
        }
        for (int i = 0; i < 12; i++) {
            LABELS.put(KeyEvent.KEYCODE_F1 + i, "F" + (i + 1));
        }

        LABELS.put(KeyEvent.KEYCODE_ENTER, "Enter");
        LABELS.put(KeyEvent.KEYCODE_DEL, "BackSpace");
        LABELS.put(KeyEvent.KEYCODE_FORWARD_DEL, "Delete");
        LABELS.put(KeyEvent.KEYCODE_SPACE, "Space");
        LABELS.put(KeyEvent.KEYCODE_TAB, "Tab");
        LABELS.put(KeyEvent.KEYCODE_ESCAPE, "Esc");
        // A keyboard's Back key is sent as Escape (HidKeyMatcher maps both to ESC).
        LABELS.put(KeyEvent.KEYCODE_BACK, "Esc");

        LABELS.put(KeyEvent.KEYCODE_CTRL_LEFT, "Ctrl");
        LABELS.put(KeyEvent.KEYCODE_CTRL_RIGHT, "RightCtrl");
        LABELS.put(KeyEvent.KEYCODE_SHIFT_LEFT, "Shift");
        LABELS.put(KeyEvent.KEYCODE_SHIFT_RIGHT, "RightShift");
        LABELS.put(KeyEvent.KEYCODE_ALT_LEFT, "Alt");
        LABELS.put(KeyEvent.KEYCODE_ALT_RIGHT, "RightAlt");
        LABELS.put(KeyEvent.KEYCODE_META_LEFT, "Win");
        LABELS.put(KeyEvent.KEYCODE_META_RIGHT, "RightWin");
        LABELS.put(KeyEvent.KEYCODE_CAPS_LOCK, "CapsLock");
        LABELS.put(KeyEvent.KEYCODE_NUM_LOCK, "NumLock");
        LABELS.put(KeyEvent.KEYCODE_SCROLL_LOCK, "ScrollLock");
        LABELS.put(KeyEvent.KEYCODE_MENU, "Menu");

        LABELS.put(KeyEvent.KEYCODE_SYSRQ, "PrintScreen");
        LABELS.put(KeyEvent.KEYCODE_BREAK, "Pause");
        LABELS.put(KeyEvent.KEYCODE_INSERT, "Insert");
        LABELS.put(KeyEvent.KEYCODE_MOVE_HOME, "Home");
        LABELS.put(KeyEvent.KEYCODE_MOVE_END, "End");
        LABELS.put(KeyEvent.KEYCODE_PAGE_UP, "PageUp");
        LABELS.put(KeyEvent.KEYCODE_PAGE_DOWN, "PageDown");
        LABELS.put(KeyEvent.KEYCODE_DPAD_UP, "Up");
        LABELS.put(KeyEvent.KEYCODE_DPAD_DOWN, "Down");
        LABELS.put(KeyEvent.KEYCODE_DPAD_LEFT, "Left");
        LABELS.put(KeyEvent.KEYCODE_DPAD_RIGHT, "Right");

        LABELS.put(KeyEvent.KEYCODE_GRAVE, "`");
        LABELS.put(KeyEvent.KEYCODE_MINUS, "-");
        LABELS.put(KeyEvent.KEYCODE_EQUALS, "=");
        LABELS.put(KeyEvent.KEYCODE_LEFT_BRACKET, "[");
        LABELS.put(KeyEvent.KEYCODE_RIGHT_BRACKET, "]");
        LABELS.put(KeyEvent.KEYCODE_BACKSLASH, "\\");
        LABELS.put(KeyEvent.KEYCODE_SEMICOLON, ";");
        LABELS.put(KeyEvent.KEYCODE_APOSTROPHE, "'");
        LABELS.put(KeyEvent.KEYCODE_COMMA, ",");
        LABELS.put(KeyEvent.KEYCODE_PERIOD, ".");
        LABELS.put(KeyEvent.KEYCODE_SLASH, "/");

        LABELS.put(KeyEvent.KEYCODE_NUMPAD_DIVIDE, "Num/");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_MULTIPLY, "Num*");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_SUBTRACT, "Num-");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_ADD, "Num+");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_DOT, "Num.");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_COMMA, "Num,");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_ENTER, "NumEnter");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_EQUALS, "Num=");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_LEFT_PAREN, "Num(");
        LABELS.put(KeyEvent.KEYCODE_NUMPAD_RIGHT_PAREN, "Num)");

        LABELS.put(KeyEvent.KEYCODE_VOLUME_MUTE, "Mute");
        LABELS.put(KeyEvent.KEYCODE_VOLUME_UP, "VolumeUp");
        LABELS.put(KeyEvent.KEYCODE_VOLUME_DOWN, "VolumeDown");
        LABELS.put(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, "PlayPause");
        LABELS.put(KeyEvent.KEYCODE_MEDIA_STOP, "MediaStop");
        LABELS.put(KeyEvent.KEYCODE_MEDIA_NEXT, "NextTrack");
        LABELS.put(KeyEvent.KEYCODE_MEDIA_PREVIOUS, "PrevTrack");
        LABELS.put(KeyEvent.KEYCODE_MEDIA_EJECT, "Eject");
        LABELS.put(KeyEvent.KEYCODE_POWER, "Power");
        LABELS.put(KeyEvent.KEYCODE_EXPLORER, "Browser");
        LABELS.put(KeyEvent.KEYCODE_FORWARD, "BrowserForward");
    }

    private KeyCharUtils() {
    }

    /**
     * The label for keyCode, e.g. KEYCODE_A gives "a", KEYCODE_DEL "BackSpace", KEYCODE_CTRL_LEFT
     * "Ctrl". A code without a name gives "Key" + the code, e.g. "Key288".
     */
    public static String getKeyLabelForKeyCode(int keyCode) {
        String label = LABELS.get(keyCode);
        return label != null ? label : "Key" + keyCode;
    }
}
