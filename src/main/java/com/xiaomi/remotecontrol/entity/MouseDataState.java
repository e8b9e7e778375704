/*
 * Holds one mouse action as three int codes drawn from the constants: click kind, press direction
 * and button.
 */
package com.xiaomi.remotecontrol.entity;

public class MouseDataState {
    public static final int MDC_IDLE = -1;
    public static final int MDC_CLICK = 0;
    public static final int MDC_DOUBLECLICK = 1;
    public static final int MDC_BTN_MOVE = 2;
    public static final int MDP_IDLE = -1;
    public static final int MDP_UP = 0;
    public static final int MDP_DOWN = 1;
    public static final int MDS_LEFT = 0;
    public static final int MDS_RIGHT = 1;
    public static final int MDS_MIDDLE = 2;
    public static final int MDS_SCROLLUP = 3;
    public static final int MDS_SCROLLDOWN = 4;

    public int click = MDC_IDLE;//0:click ; 1:double click ; 2:move
    public int press = MDP_IDLE;//0:up ; 1:down
    public int btnid;//0:left ; 1:right ; 2:middle ; 3:scroll up ; 4:scroll down

    /**
     * Only the button is set; click and press stay at -1, the idle value, until a caller assigns
     * them.
     */
    public MouseDataState(int btnid) {
        this.btnid = btnid;
    }
}
