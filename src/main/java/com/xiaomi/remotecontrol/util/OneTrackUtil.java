/*
 * Sends usage events to the OneTrack analytics library. A lazily created singleton configures a
 * static OneTrack instance once. Each event method builds a map holding the event name as both key
 * and value, plus the user id, and tracks it under that event name. A null tracker makes the event
 * be dropped silently.
 */
package com.xiaomi.remotecontrol.util;

import android.annotation.SuppressLint;
import android.content.Context;

import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.util.HashMap;

public class OneTrackUtil {

    private static final String TAG = "OneTrackUtil";

    /**
     * Application identifier and channel handed to the OneTrack configuration.
     */
    private static final String APP_ID = "YOUR_ONETRACK_APP_ID";
    private static final String CHANNEL = "XiaoMi";

    /**
     * Each constant is both a tracked event name and a key that maps to itself in that event's
     * data.
     */
    private static final String REMOTECONTROL_OPEN = "REMOTECONTROL_OPEN";
    private static final String REMOTECONTROL_CONNECT = "REMOTECONTROL_CONNECT";
    private static final String VIRTUALMOUSE_OPEN = "VIRTUALMOUSE_OPEN";
    private static final String HD_MODE_OPEN = "HD_MODE_OPEN";
    private static final String Keyboard_open = "Keyboard_open";
    private static final String SCREENSHOT_EVENT = "SCREENSHOT_EVENT";
    private static final String SCREENRECORDING_EVENT = "SCREENRECORDING_EVENT";
    private static final String PAD_SEND_FILE_CLICK_REMOTECONTROL = "PAD_SEND_FILE_CLICK_REMOTECONTROL";
    private static final String PAD_FILE_LIMITATION = "PAD_FILE_LIMITATION";
    private static final String FILE_TRANSFER_IN_PROGRESS = "FILE_TRANSFER_IN_PROGRESS";
    private static final String FileSendDone = "FileSendDone";
    private static final String FileSend = "FileSend";
    private static final String SWITCH_PC_SCREEN = "SWITCH_PC_SCREEN";


    private Context mContext;
    /**
     * Static, so the first constructor call sets it, and every method uses that one tracker.
     */
    @SuppressLint("StaticFieldLeak")
    private static OneTrack mOneTrack;
    @SuppressLint("StaticFieldLeak")
    private static OneTrackUtil mInstance;

    private OneTrackUtil(Context context) {

        createOnetrack(context);
    }

    /**
     * Configures app mode with the exception catcher on and the custom privacy policy off.
     */
    private void createOnetrack(Context context) {
        mOneTrack = OneTrack.createInstance(context, new Configuration.Builder()
                .setAppId(APP_ID)
                .setChannel(CHANNEL)
                .setMode(OneTrack.Mode.APP)
                .setExceptionCatcherEnable(true)
                .setUseCustomPrivacyPolicy(false)
                .build());
    }


    public static OneTrackUtil getInstance(Context context) {

        // Only the first call creates the tracker, using that call's context; contexts passed on
        // later calls are ignored.
        if (mInstance == null) {

            mInstance = new OneTrackUtil(context);
            // Set after construction, so the tracker itself was created with the caller's context,
            // not this application context.
            mInstance.mContext = context.getApplicationContext();
        }
        return mInstance;
    }

    public void openRemoteControl(int userId) {
        // Every event method repeats this guard, so a null tracker drops the event instead of
        // throwing.
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        // Data here is {REMOTECONTROL_OPEN=REMOTECONTROL_OPEN, user_id=userId}, tracked under
        // REMOTECONTROL_OPEN. The other single-event methods follow the same shape with their own
        // constant.
        data.put(REMOTECONTROL_OPEN, REMOTECONTROL_OPEN);
        data.put("user_id", userId);
        mOneTrack.track(REMOTECONTROL_OPEN, data);
    }

    public void connectRemoteControl(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(REMOTECONTROL_CONNECT, REMOTECONTROL_CONNECT);
        data.put("user_id", userId);
        mOneTrack.track(REMOTECONTROL_CONNECT, data);
    }

    public void openVirtualMouse(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(VIRTUALMOUSE_OPEN, VIRTUALMOUSE_OPEN);
        data.put("user_id", userId);
        mOneTrack.track(VIRTUALMOUSE_OPEN, data);
    }

    public void openHDMode(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(HD_MODE_OPEN, HD_MODE_OPEN);
        data.put("user_id", userId);
        mOneTrack.track(HD_MODE_OPEN, data);
    }

    public void openKeyboard(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(Keyboard_open, Keyboard_open);
        data.put("user_id", userId);
        mOneTrack.track(Keyboard_open, data);
    }

    public void openScreenshot(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(SCREENSHOT_EVENT, SCREENSHOT_EVENT);
        data.put("user_id", userId);
        mOneTrack.track(SCREENSHOT_EVENT, data);
    }

    public void openScreenRecording(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(SCREENRECORDING_EVENT, SCREENRECORDING_EVENT);
        data.put("user_id", userId);
        mOneTrack.track(SCREENRECORDING_EVENT, data);
    }

    public void PadSendFileClickRemoteControl(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(PAD_SEND_FILE_CLICK_REMOTECONTROL, PAD_SEND_FILE_CLICK_REMOTECONTROL);
        data.put("user_id", userId);
        mOneTrack.track(PAD_SEND_FILE_CLICK_REMOTECONTROL, data);
    }

    /**
     * File name, type and size go in beside the user id. HashMap accepts nulls, so a null size,
     * name or extension reaches the tracker as a null value.
     */
    public void padFileLimitation(int userId, Long fileSize, String fileName, String fileExtension) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(PAD_FILE_LIMITATION, PAD_FILE_LIMITATION);
        data.put("user_id", userId);
        data.put("fileName", fileName);
        data.put("fileType", fileExtension);
        data.put("fileSize", fileSize);
        mOneTrack.track(PAD_FILE_LIMITATION, data);
    }

    public void fileTransferInProgress(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(FILE_TRANSFER_IN_PROGRESS, FILE_TRANSFER_IN_PROGRESS);
        data.put("user_id", userId);
        mOneTrack.track(FILE_TRANSFER_IN_PROGRESS, data);
    }


    public void switchPcScreen(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(SWITCH_PC_SCREEN, SWITCH_PC_SCREEN);
        data.put("user_id", userId);
        mOneTrack.track(SWITCH_PC_SCREEN, data);
    }

    public void fileSendDone(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(FileSendDone, FileSendDone);
        // This event and fileSend record the user under "user_Id", while every other event uses
        // "user_id". The two keys are therefore separate fields in the tracked data.
        data.put("user_Id", userId);
        mOneTrack.track(FileSendDone, data);
    }

    public void fileSend(int userId) {
        if (mOneTrack == null) return;
        HashMap<String, Object> data = new HashMap<>();

        data.put(FileSend, FileSend);
        data.put("user_Id", userId);
        mOneTrack.track(FileSend, data);
    }


}
