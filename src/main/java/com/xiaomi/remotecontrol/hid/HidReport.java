/*
 * Turns input descriptions into HID report objects: keyboard state objects, mouse info and Android
 * MotionEvents become keyboard, mouse, stylus, touchscreen and touchpad reports. Keyboard reports
 * depend on a static map of currently held keys that is shared across calls. Each keyboard call
 * first updates that map and then rebuilds the whole report from it, so the order of calls
 * matters. The other builders keep no state and derive each report only from their arguments. The
 * touchpad builder packs every pointer of an event into up to four contact slots and can sleep on
 * release events.
 */
package com.xiaomi.remotecontrol.hid;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.melrino.mipad.data.KeyboardInfo;
import com.xiaomi.remotecontrol.ui.surface.MouseInfo;
import com.xiaomi.remotecontrol.util.GLog;

import java.util.HashMap;
import java.util.Map;

public class HidReport {

    private static final String TAG = "HidReport";

    /**
     * Keys currently held, keyed by getStr(), so two entries with the same string replace each
     * other; generateHIDKeyboard keeps it to at most six entries.
     */
    private static final Map<String, KeyboardInfo> mKeyboardInfoCache = new HashMap<>(8);


   
    /**
     * When the action is 1 and fewer than six keys are held, the key is added; otherwise it is
     * removed by its string. A seventh key arriving while six are held is therefore treated as a
     * removal, which does nothing if it is absent. The report is then rebuilt from the map:
     * modifier keys are ORed into one bitmask and other keys fill key1 onward. Example: with
     * LeftShift and one letter held, modifiers is META_SHIFT_LEFT_ON, key1 is the letter's usage
     * id and key2 to key6 keep their defaults.
     */
    public static HIDKeyboard generateHIDKeyboard(KeyboardInfo keyboardInfo) {

        // The size check counts modifiers too, so six held modifiers leave no room for any normal
        // key.
        if (keyboardInfo.getAction() == 1 && mKeyboardInfoCache.entrySet().size() < 6) {
            mKeyboardInfoCache.put(keyboardInfo.getStr(), keyboardInfo);
        } else {
            mKeyboardInfoCache.remove(keyboardInfo.getStr());
        }

        HIDKeyboard keyboard = new HIDKeyboard();
        int keyModifiers = HIDKeyboard.ModifierFlag.NONE.getValue();
        int i = 0;
        // i counts only non-modifier keys, so keys fill key1 onward without gaps; their order
        // follows the HashMap's iteration order.
        for (Map.Entry<String, KeyboardInfo> entry : mKeyboardInfoCache.entrySet()) {
            KeyboardInfo k = entry.getValue();
            if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_LEFTALT.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_ALT_LEFT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_RIGHTALT.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_ALT_RIGHT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_LEFTSHIFT.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_SHIFT_LEFT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_RIGHTSHIFT.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_SHIFT_RIGHT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_LEFTCTRL.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_CTRL_LEFT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_RIGHTCTRL.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_CTRL_RIGHT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_LEFTMETA.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_WIN_LEFT_ON.getValue();
            } else if (k.getUsageId() == HidKeyMatcher.HID_USAGE_ID.S_KEY_RIGHTMETA.getValue()) {
                keyModifiers |= HIDKeyboard.ModifierFlag.META_WIN_RIGHT_ON.getValue();
            } else {
                i++;
                GLog.d(TAG, "generateHIDKeyboard: key: " + k.getUsageId() + " , label: " + k.getStr() + ", i = " + i);
                // Because the map never holds more than six entries, i never passes 6 and no key
                // is dropped here.
                if (i == 1) {
                    keyboard.setKey1(k.getUsageId());
                }
                if (i == 2) {
                    keyboard.setKey2(k.getUsageId());
                }
                if (i == 3) {
                    keyboard.setKey3(k.getUsageId());
                }
                if (i == 4) {
                    keyboard.setKey4(k.getUsageId());
                }
                if (i == 5) {
                    keyboard.setKey5(k.getUsageId());
                }
                if (i == 6) {
                    keyboard.setKey6(k.getUsageId());
                }
            }
        }

        GLog.d(TAG, "generateHIDKeyboard: keyModifiers: " + keyModifiers);
        keyboard.setModifiers(keyModifiers);
        return keyboard;
    }

    /**
     * A null argument returns an HIDMouse with only its default fields. Each button bit is set
     * only when its getter returns exactly 1. Example: left=1, right=1, medium=0 gives buttons =
     * MOUSE_BUTTON_LEFT | MOUSE_BUTTON_RIGHT.
     */
    public static HIDMouse generateHIDMouse(MouseInfo mouseInfo) {
        HIDMouse mouse = new HIDMouse();

        if (mouseInfo == null) {
            return mouse;
        }

        int mouseButton = HIDMouse.ButtonFlag.NONE.getValue();

        if (mouseInfo.getLeft() == 1) {
            mouseButton |= HIDMouse.ButtonFlag.MOUSE_BUTTON_LEFT.getValue();
        }

        if (mouseInfo.getRight() == 1) {
            mouseButton |= HIDMouse.ButtonFlag.MOUSE_BUTTON_RIGHT.getValue();
        }

        if (mouseInfo.getMedium() == 1) {
            mouseButton |= HIDMouse.ButtonFlag.MOUSE_BUTTON_MIDDLE.getValue();
        }

        mouse.buttons = mouseButton;

        // Type 0 carries an absolute position. Every other type is read as scrolling, which reuses
        // getY() as the wheel delta and zeroes the position.
        if (mouseInfo.getType() == 0) {
            // 移动
            mouse.absoluteX = mouseInfo.getX().intValue();
            mouse.absoluteY = mouseInfo.getY().intValue();
            mouse.wheel = 0;
        } else {
            // 滚轮
            mouse.absoluteX = 0;
            mouse.absoluteY = 0;
            mouse.wheel = mouseInfo.getY().intValue();
        }

        return mouse;
    }

    /**
     * Flags come from the unmasked getAction(). ACTION_DOWN and ACTION_MOVE set tip and in-range,
     * ACTION_UP clears both bits from the starting NONE value, and every other action value keeps
     * NONE.
     */
    public static HIDStylus buildPenReport(MotionEvent event, int pointerIndex) {
        HIDStylus report = new HIDStylus();

        int flags = HIDStylus.TouchFlag.NONE.getValue();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                flags |= HIDStylus.TouchFlag.PEN_TIP_SWITCH.getValue()
                        | HIDStylus.TouchFlag.PEN_IN_RANGE.getValue();
                break;
            case MotionEvent.ACTION_UP:
                flags &= ~HIDStylus.TouchFlag.PEN_TIP_SWITCH.getValue();
                flags &= ~HIDStylus.TouchFlag.PEN_IN_RANGE.getValue();
                break;
            default:
                break;
        }
        report.flags = (byte) flags;

        // The float-to-short casts truncate toward zero, so 120.9 becomes 120; values outside the
        // short range wrap during the int-to-short narrowing.
        report.x = (short) event.getX(pointerIndex);
        report.y = (short) event.getY(pointerIndex);

        // Pressure is scaled by PEN_PRESSURE_MAX and capped at that same value. A reading of 0.5
        // gives half the maximum, and a reading above 1 gives the maximum. There is no lower
        // bound.
        float pressureScale = HIDStylus.TouchFlag.PEN_PRESSURE_MAX.getValue();
        float pressure = Math.min(
                HIDStylus.TouchFlag.PEN_PRESSURE_MAX.getValue(),
                event.getPressure(pointerIndex) * pressureScale
        );
        report.pressure = (short) pressure;

        float tiltScale = HIDStylus.TouchFlag.PEN_TILT_MAX.getValue();
        // AXIS_TILT feeds xTilt and AXIS_ORIENTATION feeds yTilt. Each is clamped to [-1, 1]
        // before scaling, so an orientation of 1.3 radians saturates at PEN_TILT_MAX.
        report.xTilt = (short) (getAxisValue(event.getAxisValue(MotionEvent.AXIS_TILT)) * tiltScale);
        report.yTilt = (short) (getAxisValue(event.getAxisValue(MotionEvent.AXIS_ORIENTATION)) * tiltScale);

        return report;
    }

    /**
     * Describes only the pointer at pointerIndex. contactCount is the total number of pointers in
     * the event, which includes a pointer that is lifting. ACTION_POINTER_UP and ACTION_CANCEL
     * fall to default and keep the NONE flags.
     */
    public static HIDTouchScreen buildTouchScreenReport(MotionEvent event, int pointerIndex) {
        HIDTouchScreen report = new HIDTouchScreen();

        int flags = HIDTouchScreen.Flag.NONE.getValue();
        // Uses the masked action. ACTION_UP clears both tip and range.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_MOVE:
                flags |= HIDTouchScreen.Flag.TOUCH_TIP_SWITCH.getValue()
                        | HIDTouchScreen.Flag.TOUCH_IN_RANGE.getValue();
                break;
            case MotionEvent.ACTION_UP:
                flags = 0;
                break;
            default:
                break;
        }
        report.flags = (byte) flags;
        // The pointer id is kept as contactIndentifier so the receiver can follow the same finger
        // across reports.
        report.contactIndentifier = (byte) event.getPointerId(pointerIndex);
        report.x = (short) event.getX(pointerIndex);
        report.y = (short) event.getY(pointerIndex);
        report.contactCount = (byte) event.getPointerCount();

        return report;
    }

    /**
     * The pointerIndex argument is not read. Every pointer in the event is written into slots 1 to
     * 4 by its index, and pointers past the fourth are left out. Example: a move with pointer id 1
     * at index 0 gives flags1 = 3 | (1 << 2) = 7.
     */
    public static HIDTouchPad buildTouchPadReport(MotionEvent event, int pointerIndex) {
        HIDTouchPad report = new HIDTouchPad();

        for (int i = 0; i < event.getPointerCount(); i++) {
            int pointerId = event.getPointerId(i);
            float x = event.getX(i);
            float y = event.getY(i);

            // bit 0: confidence, bit 1: tip switch
            byte flags;
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    flags = 3;
                    // contactCount is written on every pass, always with the same value. In the
                    // default case it keeps whatever value it had before.
                    report.contactCount = (byte) event.getPointerCount();
                    break;
                case MotionEvent.ACTION_UP:
                    // This runs once per pointer in the loop, blocking the caller for about
                    // 10 ms per pointer.
                    SystemClock.sleep(10);
                    flags = 1;
                    report.contactCount = 0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    SystemClock.sleep(10);
                    // Only the pointer that is lifting, at getActionIndex(), loses its tip bit.
                    // The remaining pointers stay at 3, and the count leaves out the lifting one.
                    flags = (byte) (i == event.getActionIndex() ? 1 : 3);
                    report.contactCount = (byte) (event.getPointerCount() - 1);
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    flags = 3;
                    report.contactCount = (byte) event.getPointerCount();
                    break;
                default:
                    flags = 1;
                    break;
            }

            // The pointer id goes into bits 2 and up, above the confidence and tip bits. An id of
            // 64 or more loses high bits in the byte.
            flags |= (byte) (pointerId << 2);

            // Clamps each axis to [margin, max - margin]. For example, x = -5 becomes the margin
            // and an x past max - margin becomes max - margin.
            float clampedX = Math.max(
                    HIDTouchPad.INFO.TOUCHPAD_EDGE_MARGIN.getValue(),
                    Math.min(x, HIDTouchPad.INFO.LOGICAL_TOUCHPAD_X_MAX.getValue()
                            - HIDTouchPad.INFO.TOUCHPAD_EDGE_MARGIN.getValue())
            );
            float clampedY = Math.max(
                    HIDTouchPad.INFO.TOUCHPAD_EDGE_MARGIN.getValue(),
                    Math.min(y, HIDTouchPad.INFO.LOGICAL_TOUCHPAD_Y_MAX.getValue()
                            - HIDTouchPad.INFO.TOUCHPAD_EDGE_MARGIN.getValue())
            );

            switch (i) {
                case 0:
                    report.flags1 = flags;
                    report.x1 = (short) clampedX;
                    report.y1 = (short) clampedY;
                    break;
                case 1:
                    report.flags2 = flags;
                    report.x2 = (short) clampedX;
                    report.y2 = (short) clampedY;
                    break;
                case 2:
                    report.flags3 = flags;
                    report.x3 = (short) clampedX;
                    report.y3 = (short) clampedY;
                    break;
                case 3:
                    report.flags4 = flags;
                    report.x4 = (short) clampedX;
                    report.y4 = (short) clampedY;
                    break;
                default:
                    break;
            }
        }

        // The millisecond clock is taken modulo 65535 and then cast to short. Results above 32767
        // are stored as negative shorts, but the 16 bits are the same.
        report.scanTime = (short) (System.currentTimeMillis() % 65535L);
        report.button = 0;

        return report;
    }

    /**
     * Clamps to [-1, 1]. NaN fails both comparisons and passes through unchanged.
     */
    private static float getAxisValue(float axisValue) {
        if (axisValue > 1f) return 1f;
        if (axisValue < -1f) return -1f;
        return axisValue;
    }
}
