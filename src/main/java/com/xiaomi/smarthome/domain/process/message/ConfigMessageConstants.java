/*
 * Holds integer constants for configuration commands (0–9), result codes (-1, 0, 1), progress
 * events (mostly 100–117, in START/END pairs) and a step timeout (1000). Values repeat across
 * groups; COMMAND_PAUSE_CONFIG and MSG_PINCODE_FAIL are both 1. A receiver must therefore know
 * which group a number comes from.
 */
package com.xiaomi.smarthome.domain.process.message;

public class ConfigMessageConstants {
    /**
     * Commands run from 0 to 9 with no gaps.
     */
    public static final int COMMAND_START_CONFIG = 0;
    public static final int COMMAND_PAUSE_CONFIG = 1;
    public static final int COMMAND_RESUME_CONFIG = 2;
    public static final int COMMAND_DESTROY = 3;
    public static final int COMMAND_BIND_PASSPORT = 4;
    public static final int COMMAND_OOB_PINCODE_AUTH_START = 5;
    public static final int COMMAND_OOB_QR_AUTH_START = 6;
    public static final int COMMAND_AP_SECURE_SEND_CONFIG = 7;
    public static final int COMMAND_GET_CONFIRM_MESSAGE = 8;
    public static final int COMMAND_CHECK_CONFIRM_MESSAGE = 9;
    /**
     * Failure is -1 and success is 0; the PIN code failure shares its value 1 with a command.
     */
    public static final int MSG_FAILED_CODE = -1;
    public static final int MSG_PINCODE_FAIL = 1;
    public static final int MSG_SUCCESS_CODE = 0;
    /**
     * START and END pairs use consecutive numbers, such as 102 and 103.
     */
    public static final int ON_CONNECT_AP_END = 103;
    public static final int ON_CONNECT_AP_START = 102;
    public static final int ON_GET_BINDKEY_END = 101;
    public static final int ON_GET_BINDKEY_START = 100;
    public static final int ON_GET_MIIO_INFO_END = 107;
    public static final int ON_GET_MIIO_INFO_START = 106;
    public static final int ON_GET_TOKEN_END = 105;
    public static final int ON_GET_TOKEN_START = 104;
    /**
     * This sits at 11, outside the 100-based event range.
     */
    public static final int ON_OOB_AUTH_FINISH = 11;
    public static final int ON_OOB_GET_IV = 116;
    public static final int ON_OOB_GET_RANDOM_DEV_END = 115;
    public static final int ON_OOB_GET_RANDOM_DEV_START = 114;
    /**
     * 开始OOB认证
     */
    public static final int ON_OOB_PIN_AUTH_START = 111;
    /**
     * 开始QR认证，请求下发二维码扫描成功
     */
    public static final int ON_OOB_QR_SCAN_START = 112;

    public static final int ON_PINCODE_FINISH = 117;

    public static final int ON_SEARCH_NEW_DEVICE_START = 110;
    public static final int ON_SEND_CONFIG_ROUTER_END = 109;
    public static final int ON_SEND_CONFIG_ROUTER_START = 108;

    /**
     * Set far above the other event codes.
     */
    public static final int ON_STEP_TIMEOUT = 1000;
}
