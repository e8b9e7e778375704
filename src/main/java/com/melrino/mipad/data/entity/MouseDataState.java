/*
 * State of one mouse button: btnid takes an MDS_ value, while press and click take MDP_ and MDC_
 * values and start at their idle value, -1, until set.
 */
package com.melrino.mipad.data.entity;

/**
 * @Description: 鼠标按键状态
 */
public class MouseDataState {

    public static final int MDP_IDLE = -1;
    public static final int MDP_UP = 0;
    public static final int MDP_DOWN = 1;

    /**
     * Button ids 0 to 4 match TouchInfo's TOUCH_BTN_ID_ values numerically.
     */
    public static final int MDS_LEFT = 0;
    public static final int MDS_RIGHT = 1;
    public static final int MDS_MIDDLE = 2;
    public static final int MDS_SCROLLUP = 3;
    public static final int MDS_SCROLLDOWN = 4;

    public static final int MDC_IDLE = -1;
    public static final int MDC_DOUBLECLICK = 1;
    public static final int MDC_CLICK = 0;
    public static final int MDC_BTN_MOVE = 2;

    public MouseDataState(int btnid){
        this.btnid = btnid;
    }

    public int press = MDP_IDLE; //MDP_DOWN  or MDP_UP
    public int click = MDC_IDLE; //MDC_DOUBLECLICK MDC_CLICK MDC_BTN_MOVE
    public int btnid;

}
