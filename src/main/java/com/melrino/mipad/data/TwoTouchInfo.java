/*
 * Describes one two-finger touch: a TowTouchType, the pointer change behind it and a primitive
 * button id that starts at 0, which is TOUCH_BTN_ID_LEFT.
 */
package com.melrino.mipad.data;

import com.melrino.mipad.data.type.TowTouchType;

public class TwoTouchInfo {
    //双指操作
    
    private int touchBtnId = 0;
    private TowTouchType towTouchType;
    private PointerChangeInfo pointerChangeInfo;
    
    public int getTouchBtnId() {
        return touchBtnId;
    }
    
    public void setTouchBtnId(int touchBtnId) {
        this.touchBtnId = touchBtnId;
    }
    
    /**
     * Named getTouchType but reads the towTouchType field; the setter below writes that same
     * field.
     */
    public TowTouchType getTouchType() {
        return towTouchType;
    }
    
    public void setTouchType(TowTouchType towTouchType) {
        this.towTouchType = towTouchType;
    }
    
    public PointerChangeInfo getPointerChangeInfo() {
        return pointerChangeInfo;
    }
    
    public void setPointerChangeInfo(PointerChangeInfo pointerChangeInfo) {
        this.pointerChangeInfo = pointerChangeInfo;
    }
    
    /**
     * Ids 0 through 4 match the first five TouchInfo button constants; this class has no scroll id
     * 5.
     */
    public final static int TOUCH_BTN_ID_LEFT = 0;
    public final static int TOUCH_BTN_ID_RIGHT = 1;
    public final static int TOUCH_BTN_ID_MIDDLE = 2;
    public final static int TOUCH_BTN_ID_SCROLL_UP = 3;
    public final static int TOUCH_BTN_ID_SCROLL_DOWN = 4;

    /**
     * Prints the type and pointer change only, not touchBtnId.
     */
    @Override
    public String toString() {
        return "TwoTouchInfo{" +
                "towTouchType=" + towTouchType +
                ", pointerChangeInfo=" + pointerChangeInfo +
                '}';
    }
}
