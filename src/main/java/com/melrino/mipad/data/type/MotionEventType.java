/*
 * Names three motion event sources as plain constants that carry no code.
 */
package com.melrino.mipad.data.type;

public enum MotionEventType {
    SCREEN,          // 内屏
    PHYSICAL_MOUSE_OR_TOUCHPAD, // 物理触控板
    VIRTUAL_MOUSE    // 虚拟触控板（黑屏触控板）
}
