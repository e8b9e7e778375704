/*
 * Holds the app-wide constants in one class: retry bounds, a server-busy status code, numeric
 * operation codes, the command-type strings, device types, the shared preference keys, and the
 * video and keyboard mode values. Nothing is computed here. Each entry is a fixed value that other
 * code, such as ApplicationConfig, uses as a key, default or match value.
 */
package com.xiaomi.remotecontrol;

public class Constant {

    public static final String ACTION_SHORTCUT_RESULT = "com.xiaomi.remotecontrol.SHORTCUT_RESULT";

    public static final int MAX_RETRY_COUNT = 2;
    public static final int MIN_RETRY_COUNT = 0;
    public static final int STATE_SERVER_BUSY_CODE = 501;
    public static final int OPER_5 = 5;
    public static final int OPER_6 = 6;
    public static final int OPER_8 = 8;
    public static final int OPER_11 = 11;
    public static final int OPER_13 = 13;
    public static final int OPER_31 = 31;
    public static final int OPER_32 = 32;
    public static final int OPER_33 = 33;
    public static final int OPER_34 = 34;
    public static final int OPER_40 = 40;
    public static final int OPER_110 = 110;
    public static final int OPER_131 = 131;

    /**
     * Several values differ from their constant names, e.g. cmdType_launchCmd is "launch",
     * cmdType_hidCMD is "hidInfo" and cmdType_touchCMD is "touchInfo", so any match must use the
     * value, not the name.
     */
    public static final String cmdType_queryStatus = "queryStatus";
    public static final String cmdType_rebootCmd = "rebootCmd";
    public static final String cmdType_shutdownCmd = "shutdownCmd";
    public static final String cmdType_lockscreenCmd = "lockscreenCmd";
    public static final String cmdType_logoutCmd = "logoutCmd";   // log out of the current user
    public static final String cmdType_queryStatusResponse = "queryStatusResponse";
    public static final String cmdType_uploadMemLogs = "uploadMemLogs";
    public static final String cmdType_queryResolutionCmd = "queryResolutionCmd";
    public static final String cmdType_launchCmd = "launch";
    public static final String cmdType_clipboardCmd = "clipboardCmd";
    public static final String cmdType_newVersion = "newVersion";
    public static final String cmdType_fileTransferRequestCmd = "fileTransferRequestCmd";//文件传输：文件发送端发送请求指令到服务端
    public static final String cmdType_fileTransferResponseCmd = "fileTransferResponseCmd";//文件传输：服务端转发给文件接收端,文件接收端收到指令后进行回复,回复的指令发给文件接收端再转发给文件发送端
    public static final String cmdType_fileTransferDoneCmd = "fileTransferDoneCmd";//文件传输：文件发送端最后发送给服务端的文件传输完成通知
    public static final String cmdType_fileTransferForwardNotifyCmd = "fileTransferForwardNotifyCmd";//文件传输：服务端转发给文件接收端的文件传输通知
    public static final String cmdType_fileTransferForwardCancelCmd = "fileTransferForwardCancelCmd";//文件传输：服务端转发给文件接收端或发送端的文件传输取消通知
    public static final String cmdType_shortcutCreate = "shortcutCreate";
    public static final String cmdType_combineKeyCmd = "combineKeyCmd";
    public static final String cmdType_hidCMD = "hidInfo";
    public static final String cmdType_touchCMD = "touchInfo";
    public static final String cmdType_takePhotoCMD = "takePhotoCMD";
    public static final String cmdType_kickDevice = "kickDevice";

    public static final int DEVICE_TYPE_PAD = 0;
    public static final int DEVICE_TYPE_PC = 1;

    //sp key
    public static final String KEY_IS_SUPPORT_MI_IOT = "key_is_support_mi_iot";
    /**
     * Renaming any of these key values leaves data stored under the old key unread, since
     * ApplicationConfig looks values up only by the current strings.
     */
    public static final String KEY_USER_NAME = "key_user_name";
    public static final String KEY_USER_ID = "key_user_id";
    public static final String KEY_ACCOUNT_ID = "key_account_id";
    public static final String KEY_TOKEN = "key_token";
    public static final String KEY_RANDOM_CODE = "key_random_code";
    public static final String KEY_LOG_LEVEL = "key_log_level";
    public static final String KEY_VIDEO_MODE = "key_video_mode";
    public static final String KEY_PRIVACY_VERSION = "key_privacy_version";
    public static final String KEY_PRIVACY_AGREEMENT_LOG = "key_privacy_agreement_log";
    public static final String KEY_IS_FIRST_INSTALL = "key_is_first_install";
    public static final String KEY_FILE_TRANSFER_EXCEED = "key_file_transfer_exceed";
    public static final String KEY_KEYBOARD_MODE = "key_keyboard_mode";
    /**
     * Holds the UUID that loadConfig generates once; if the entry is removed, the next loadConfig
     * makes and stores a new id.
     */
    public static final String KEY_UNIQUE_ID = "key_unique_id";

    //video mode
    public static final int VIDEO_MODE_QUALITY = 0;
    /**
     * ApplicationConfig.loadConfig uses fluent as the video mode when none is stored.
     */
    public static final int VIDEO_MODE_FLUENT = 1;

    //keyboard mode
    public static final int KEYBOARD_MODE_PHYSICAL = 0;
    /**
     * The physical mode above is the keyboard default that loadConfig uses when none is stored.
     */
    public static final int KEYBOARD_MODE_VIRTUAL = 1;
}
