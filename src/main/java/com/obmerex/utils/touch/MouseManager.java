/*
 * Contract for turning touch gestures into mouse actions: cursor moves, left and right clicks,
 * wheel and single-finger scrolls, content scrolling and pinch scale. Each action carries
 * coordinates and usually a MotionEventType. release ends the implementation's background work.
 */
package com.obmerex.utils.touch;

import com.melrino.mipad.data.type.MotionEventType;

public interface MouseManager {

    /**
     * release resources
     */
    void release();

    /**
     * 双指缩放
     */
    void scale(Float scale);

    /**
     * 滚动内容
     */
    void scrollContent(float mouseX, float mouseY);

    /**
     * 左击鼠标
     */
    void sendLeftClick(int left, Float x, Float y, MotionEventType type);

    /**
     * 发送鼠标滚轮事件
     */
    void sendWheel(float mouseX, float mouseY, MotionEventType type);

    /**
     * 单指滚动
     */
    void singleFingerScroll(float mouseX, float mouseY, MotionEventType type);

    /**
     * 发送触屏事件，模拟鼠标移动
     */
    void senMouse(Float x, Float y, MotionEventType type);

    /**
     * 右击鼠标
     */
    void sendRightClick(int right, Float x, Float y, MotionEventType type);
}
