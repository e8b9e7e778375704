/*
 * Holds shared integer mode codes and the string command-type names used to tag messages. It has
 * no behaviour, only static final constants.
 */
package com.melrino.mipad.application;

public class MiConstant {

    /**
     * Keyboard modes are 0 and 1, the same values the video modes use, so an int alone does not
     * tell which kind of mode it holds.
     */
    public static final int KEYBOARD_MODE_PHYSICAL = 0;
    public static final int KEYBOARD_MODE_VIRTUAL = 1;

    public static final int VIDEO_MODE_QUALITY = 0;
    public static final int VIDEO_MODE_FLUENT = 1;

    /**
     * The command string can differ from the constant's name; for example, cmdType_launchCmd is
     * "launch". Match messages on the value, not the name.
     */
    public static final String cmdType_touchCMD = "touchInfo";
    public static final String cmdType_queryStatus = "queryStatus";
    public static final String cmdType_queryStatusResponse = "queryStatusResponse";
    public static final String cmdType_clipboardCmd = "clipboardCmd";
    public static final String cmdType_launchCmd = "launch";
    public static final String cmdType_combineKeyCmd = "combineKeyCmd";
    public static final String cmdType_shutdownCmd = "shutdownCmd";
    public static final String cmdType_rebootCmd = "rebootCmd";
    public static final String cmdType_lockscreenCmd = "lockscreenCmd";
    public static final String cmdType_takePhotoCMD = "takePhotoCMD";
    public static final String cmdType_uploadMemLogs = "uploadMemLogs";
    public static final String cmdType_queryResolutionCmd = "queryResolutionCmd";

    /**
     * File-transfer commands, one string per step; the confirm-sequence value is
     * "fileTransferConfirmSeq", without the Cmd suffix its constant name carries.
     */
    public static final String cmdType_fileTransferRequestCmd = "fileTransferRequestCmd";
    public static final String cmdType_fileTransferResponseCmd = "fileTransferResponseCmd";
    public static final String cmdType_fileTransferCloseChlCmd = "fileTransferCloseChlCmd";
    public static final String cmdType_fileTransferForwardNotifyCmd = "fileTransferForwardNotifyCmd";
    public static final String cmdType_fileTransferForwardCancelCmd = "fileTransferForwardCancelCmd";
    public static final String cmdType_fileTransferDoneCmd = "fileTransferDoneCmd";
    public static final String cmdType_fileTransferConfirmSeqCmd = "fileTransferConfirmSeq";

    public static final String cmdType_logoutCmd = "logoutCmd";

    public static final String cmdType_kickDevice = "kickDevice";

    public static final String cmdType_newVersion = "newVersion";

}
