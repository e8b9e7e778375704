/*
 * Describes one single-finger touch: a touch type, the pointer change behind it and a button id,
 * numbered by the TOUCH_BTN_ID_ constants 0 through 5.
 */
package com.melrino.mipad.data;

import com.melrino.mipad.data.type.TouchType;

public class TouchInfo {
    //单指操作
    
    private Integer touchBtnId = 0;
    private TouchType touchType;
    private PointerChangeInfo pointerChangeInfo;
    
    /**
     * Boxed, so it can hold null if a caller sets one; it starts at 0, which is TOUCH_BTN_ID_LEFT.
     */
    public Integer getTouchBtnId() {
        return touchBtnId;
    }
    
    public void setTouchBtnId(Integer touchBtnId) {
        this.touchBtnId = touchBtnId;
    }
    
    public TouchType getTouchType() {
        return touchType;
    }
    
    public void setTouchType(TouchType touchType) {
        this.touchType = touchType;
    }
    
    public PointerChangeInfo getPointerChangeInfo() {
        return pointerChangeInfo;
    }
    
    public void setPointerChangeInfo(PointerChangeInfo pointerChangeInfo) {
        this.pointerChangeInfo = pointerChangeInfo;
    }
    
    public final static int TOUCH_BTN_ID_LEFT = 0;
    public final static int TOUCH_BTN_ID_RIGHT = 1;
    public final static int TOUCH_BTN_ID_MIDDLE = 2;
    public final static int TOUCH_BTN_ID_SCROLL_UP = 3;
    public final static int TOUCH_BTN_ID_SCROLL_DOWN = 4;
    public final static int TOUCH_BTN_ID_SCROLL = 5;
    
    /**
     * Leaves out touchBtnId, so two entries that differ only in button print the same.
     */
    @Override
    public String toString() {
        return "TouchInfo{" +
                "touchType=" + touchType +
                ", pointerChangeInfo=" + pointerChangeInfo +
                '}';
    }
}
