/*
 * Lists the connection states the UI can show, each with a display tip and a numeric type code;
 * status(int) turns a stored or transmitted code back into its constant.
 */
package com.xiaomi.remotecontrol.state;

public enum ConnectionStatus {
    CONNECTING("正在连接", 0),
    CONNECTED_PAD("已绑定pad，未绑定pc", 1),
    CONNECTED_PAD_AND_PC("pc已绑定", 2),
    CONNECTED_PC_OFFLINE("pc离线", 3),
    CONNECTED_PC_UNPLUGGED("pc未充电", 4),
    CONNECTED_PC_DISABLE_RDP("pc不允许控制", 5),
    CONNECTED_UNKNOWN("未知问题", 6),
    CONNECTED_NO_NETWORK("网络异常", 7),
    CONNECTED_PLAYING("控制中", 8),
    CONNECTED_SERVER_BUSY("服务器过载", 9);

    /**
     * tip is the text shown to the user for this state.
     */
    public final String tip;
    public final int type;

    ConnectionStatus(String tip, int type) {
        this.tip = tip;
        this.type = type;
    }

    /**
     * The codes match declaration order, 0 to 9. Any other value throws IllegalArgumentException,
     * so a new constant needs its own case here.
     */
    public static ConnectionStatus status(int type) {
        switch (type) {
            case 0:
                return CONNECTING;
            case 1:
                return CONNECTED_PAD;
            case 2:
                return CONNECTED_PAD_AND_PC;
            case 3:
                return CONNECTED_PC_OFFLINE;
            case 4:
                return CONNECTED_PC_UNPLUGGED;
            case 5:
                return CONNECTED_PC_DISABLE_RDP;
            case 6:
                return CONNECTED_UNKNOWN;
            case 7:
                return CONNECTED_NO_NETWORK;
            case 8:
                return CONNECTED_PLAYING;
            case 9:
                return CONNECTED_SERVER_BUSY;
            default:
                throw new IllegalArgumentException("Invalid type" + type);
        }
    }
}
