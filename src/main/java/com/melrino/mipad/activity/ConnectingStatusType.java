/*
 * Lists the connection states as constants, each carrying a Chinese tip text and a distinct
 * integer code from 0 to 8; statusType turns a code back into its constant.
 */
package com.melrino.mipad.activity;

public enum ConnectingStatusType {
    CONNECTING("正在连接",0),
    CONNECTED_PAD("已绑定pad，未绑定pc",1),
    CONNECTED_PAD_AND_PC("pc已绑定",2),
    CONNECTED_PC_OFFLINE("pc离线",3),
    CONNECTED_PcUnPlugged("pc未充电",4),
    CONNECTED_PcDisableRDP("pc不允许控制",5),
    CONNECTED_Unknow("未知问题",6),
    CONNECTED_NO_NETWORK("网络异常",7),
    CONNECTED_PLAYING("控制中",8),
    ;

    public final String tip;
    public final Integer type;

    ConnectingStatusType(String tip,int type) {
        this.tip = tip;
        this.type = type;
    }

    /**
     * Maps codes 0 through 8 to the constant with the same type; any other code returns null, and
     * a null argument throws NullPointerException when the switch unboxes it.
     */
    public static ConnectingStatusType statusType(Integer type){
        switch (type){
            case 0:
                return CONNECTING;
            case 1:
                return CONNECTED_PAD;
            case 2:
                return CONNECTED_PAD_AND_PC;
            case 3:
                return CONNECTED_PC_OFFLINE;
            case 4:
                return CONNECTED_PcUnPlugged;
            case 5:
                return CONNECTED_PcDisableRDP;
            case 6:
                return CONNECTED_Unknow;
            case 7:
                return CONNECTED_NO_NETWORK;
            case 8:
                return CONNECTED_PLAYING;
                default:
                    return null;
        }
    }
}
