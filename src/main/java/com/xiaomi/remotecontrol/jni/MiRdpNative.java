/*
 * Bridges the Java side of a remote-control session to the native "mirdp" library. Public methods
 * pass requests down through native calls. The private callback methods turn incoming status
 * codes, JSON control messages and byte packets into RemoteControlListener events,
 * FileTransferManager state changes and toasts. mStopped gates start and stop, so stop does
 * nothing until a start has succeeded. Playback and recording go through a MiMediaPlayerNative
 * that gets the same listener.
 */
package com.xiaomi.remotecontrol.jni;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.melrino.mipad.R;
import com.melrino.mipad.broadcast.ServiceNotificationManager;
import com.obmerex.utils.ToastUtils;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.Constant;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.common.Debounce;
import com.xiaomi.remotecontrol.entity.MediaInfo;
import com.xiaomi.remotecontrol.entity.PcDetailedInfo;
import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.file.FileTransferManager;
import com.xiaomi.remotecontrol.file.TransferFileEntry;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.ui.surface.MainSurface;
import com.xiaomi.remotecontrol.util.EncodeUtil;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.GsonUtil;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class MiRdpNative {

    private static final String TAG = "MiRdpNative";
    static {
        // The library is loaded once, when the class is initialised. A load failure is only
        // logged, so the class still loads, and each native call would then throw
        // UnsatisfiedLinkError.
        try {
            System.loadLibrary("mirdp");
        } catch (Throwable tr) {
            GLog.w(TAG, "Failed to load library mirdp!");
        }
    }

    /**
     * start takes a return value of 0 as success and any other value as a failed start.
     */
    private native int nativeStart(int logLevel, String baseDir, String userId, String randomCode, String cert, String key);
    private native int nativeStop();
    private native int nativeConnect();
    private native int nativePauseMedia();
    private native int nativeStopShare();
    private native int nativeUpdateRandomCode(String rand);

    /**
     * apiAppRemoteCtrl always sends its JSON with type 2.
     */
    private native int nativeSendControlData(int type, String info);
    private native int nativeSendByteData(int type, byte[] data, int size);
    private native int nativeSetVideoMode(int frameRate);
    private native int nativeStartFileChannel();
    private native int nativeStopFileChannel();

    // record
    private native int nativeRequestKeyFrame();

    private final MiMediaPlayerNative mMediaNative;
    private final FileTransferManager mFileTransferManager;
    private final RemoteControlListener mListener;
    /**
     * Three states: null before any start, false after a start that returned 0, and true after a
     * failed start or a stop. Both start and stop treat null the same as true.
     */
    private Boolean mStopped = null;
    /**
     * One debouncer is shared by both network-quality toasts, so the two messages are throttled
     * together.
     */
    private Debounce mNetQualityDebounce = new Debounce();

    /**
     * The listener is shared with the media player, and the file transfer manager is the
     * process-wide singleton that the callbacks below update.
     */
    public MiRdpNative(RemoteControlListener callback) {
        mListener = callback;
        mMediaNative = new MiMediaPlayerNative(callback);
        mFileTransferManager = FileTransferManager.getInstance();
    }

    /**
     * Values of the type argument of onStatusChanged. Type 10 is accepted and ignored.
     */
    private static final int SSLIB_SVR_READY = 0;
    private static final int SSLIB_SVR_CONN_FAILED = 1;
    private static final int SSLIB_ERROR_REPORT = 2;
    private static final int SSLIB_CONN_DEST_DISCONN = 3;
    private static final int SSLIB_CONN_DEST_READY = 4;
    private static final int SSLIB_OPPOSITE_CONN_IN_READY = 5;
    private static final int SSLIB_OPPOSITE_CONN_IN_DISCONN = 6;
    private static final int SSLIB_DIRECT_FILE_CHL_OK = 7;
    private static final int SSLIB_DIRECT_FILE_CHL_FAIL = 8;
    private static final int SSLIB_SVR_FILE_CHL_OK = 9;
    private static final int SSLIB_REQ_UPDATE_CERT = 10;
    private static final int SSLIB_SVR_FILE_CHL_FAIL = 11;
    private static final int SSLIB_START_QUALITY_CONTROL = 12;
    private static final int SSLIB_QUALITY_TOO_BAD = 13;

    /**
     * A second start is only allowed after a failed one. For example, if nativeStart returns 5,
     * mStopped becomes true and the next start call tries again.
     */
    public void start(int logLevel, String baseDir, String userId, String randomCode, String cert,
        String key) {
        if (mStopped == null || mStopped) {
            int res = nativeStart(logLevel, baseDir, userId, randomCode, cert, key);
            mStopped = (res != 0);
        } else {
            GLog.d(TAG, "already started..");
        }
    }

    public void stop() {
        if (mStopped == null || mStopped) {
            GLog.d(TAG, "already stopped..");
            return;
        }
        // The flag is set before the native calls, so a repeated stop logs and returns even while
        // this one is still running.
        mStopped = true;
        nativeStop();
        destroyMediaPlayer();
    }

    public int connect() {
        return nativeConnect();
    }

    /**
     * Ends sharing and tears down playback without touching mStopped, so a later stop still calls
     * nativeStop.
     */
    public void stopShare() {
        nativeStopShare();
        destroyMediaPlayer();
    }

    public int updateRandomCode(String randCode) {
        // A null or empty code returns -1 and never reaches the native layer.
        if (TextUtils.isEmpty(randCode)) {
            return -1;
        }
        return nativeUpdateRandomCode(randCode);
    }

    /**
     * Builds {"oper":32,"dev":0,"type":type,"data":...}, the same shape that onControlMsgReceived
     * reads under oper 32, and sends it as control type 2. Any exception while building or sending
     * is logged and swallowed.
     */
    public void apiAppRemoteCtrl(String type, Object data) {
        JsonObject obj = new JsonObject();
        try {
            obj.add("oper", new JsonPrimitive(32));
            obj.add("dev", new JsonPrimitive(0));
            obj.add("type", new JsonPrimitive(type));
            // When data is null, the "data" key is left out entirely rather than sent as null.
            if (data != null) {
                obj.add("data", GsonUtil.fromJavaObject(data));
            }
            sendControlData(2, obj.toString());
            GLog.d(TAG, "send a message to pc,type:" + type + ",json:" + obj.toString());

        } catch (Exception e) {
            GLog.e(TAG, "apiAppRemoteCtrl", e);
        }
    }

    public int sendControlData(int type, String data) {
        // Returns -1 for null or empty data, and the message is not logged.
        if (TextUtils.isEmpty(data)) {
            return -1;
        }
        GLog.log(TAG, ">>> To lib control: type=" + type + " data=" + data);
        return nativeSendControlData(type, data);
    }

    public int sendByteData(int type, byte[] data, int size) {
        // Returns -1 without a native call when data is null or size is zero or negative.
        if (null != data && size > 0) {
            return nativeSendByteData(type, data, size);
        }
        return -1;
    }

    public int setVideoMode(int mode) {
        return nativeSetVideoMode(mode);
    }

    public int startFileChannel() {
        return nativeStartFileChannel();
    }

    public int stopFileChannel() {
        return nativeStopFileChannel();
    }

    // =============== Callbacks ===============

    private void onStatusChanged(int type, String msg) {
        GLog.d(TAG, "<<< From lib status: type=" + type + " msg=" + EncodeUtil.encodeStr(msg));

        // Direct connection and channel state are bit flags: bit 0 outgoing/direct, bit 1 incoming/server
        switch (type) {
            case SSLIB_SVR_READY:
                // Only this case and the two failure cases report relay-server results. The busy
                // code comes from a control message instead.
                mListener.onRelayServerConnected(RemoteControlListener.RELAY_SERVER_CONNECTED);
                break;
            case SSLIB_REQ_UPDATE_CERT:
                break;
            case SSLIB_SVR_CONN_FAILED:
                // The match is a substring test: any message containing "Auth failed" counts as an
                // auth failure, and every other failure counts as a connect failure.
                if (msg.matches(".*Auth failed.*")) {
                    mListener.onRelayServerConnected(RemoteControlListener.RELAY_SERVER_AUTH_FAILED);
                } else {
                    mListener.onRelayServerConnected(RemoteControlListener.RELAY_SERVER_CONNECT_FAILED);
                }
                break;
            case SSLIB_ERROR_REPORT:
                // Error reports are forwarded only when they mention "Version". Other reports are
                // only logged.
                if (msg.matches(".*Version.*")) {
                    mListener.onLibInitialized(msg);
                }
                break;
            case SSLIB_CONN_DEST_READY:
                // Sets bit 0 and keeps the other bits. For example, a state of 2 becomes 3.
                mFileTransferManager.setDirectConnection(mFileTransferManager.getIsDirectConnection() | 1);
                mFileTransferManager.setDirectConnectionType(msg);
                break;
            case SSLIB_OPPOSITE_CONN_IN_READY:
                mFileTransferManager.setDirectConnection(mFileTransferManager.getIsDirectConnection() | 2);
                mFileTransferManager.setDirectConnectionType(msg);
                break;
            case SSLIB_CONN_DEST_DISCONN: {
                // Clears bit 0 and keeps bits 1 to 7. A state of 3 becomes 2 and keeps its type,
                // while 1 becomes 0 and resets the type to "NONE".
                int state = mFileTransferManager.getIsDirectConnection() & 0xFE;
                mFileTransferManager.setDirectConnection(state);
                if (state == 0) {
                    mFileTransferManager.setDirectConnectionType("NONE");
                }
                break;
            }
            case SSLIB_OPPOSITE_CONN_IN_DISCONN: {
                // Same as above for bit 1. For example, 3 becomes 1 and 2 becomes 0.
                int state = mFileTransferManager.getIsDirectConnection() & 0xFD;
                mFileTransferManager.setDirectConnection(state);
                if (state == 0) {
                    mFileTransferManager.setDirectConnectionType("NONE");
                }
                break;
            }
            case SSLIB_DIRECT_FILE_CHL_OK:
                mFileTransferManager.setChannelState(mFileTransferManager.getChannelState() | 1);
                // Besides setting the bit, a "DIRCT_RESULT" message is queued with the outcome.
                // The server channel cases only change the bit.
                mFileTransferManager.addBlockingFunMessage("DIRCT_RESULT", true);
                break;
            case SSLIB_DIRECT_FILE_CHL_FAIL:
                mFileTransferManager.setChannelState(mFileTransferManager.getChannelState() & 0xFE);
                mFileTransferManager.addBlockingFunMessage("DIRCT_RESULT", false);
                break;
            case SSLIB_SVR_FILE_CHL_OK:
                mFileTransferManager.setChannelState(mFileTransferManager.getChannelState() | 2);
                break;
            case SSLIB_SVR_FILE_CHL_FAIL:
                mFileTransferManager.setChannelState(mFileTransferManager.getChannelState() & 0xFD);
                break;
            case SSLIB_START_QUALITY_CONTROL:
                // observeOn moves the toast onto the Android main thread. The call passes 10 *
                // 1000 = 10000 as the debounce argument.
                mNetQualityDebounce.debounce(() -> Single.just(true).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> ToastUtils.showLong(R.string.lib_quality_controll)), 10 * 1000);
                break;
            case SSLIB_QUALITY_TOO_BAD:
                mNetQualityDebounce.debounce(() -> Single.just(true).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(b -> ToastUtils.showLong(R.string.lib_quality_too_bad)), 10 * 1000);
                break;
            default:
                GLog.w(TAG, "Unknown status: type=" + type + " msg=" + msg);
                break;
        }
    }

    private void onControlMsgReceived(int type, String info) {
        GLog.log(TAG, "<<< From lib control type=" + type + " info=" + EncodeUtil.encodeStr(info));
        // Parsing happens before the try, so a parse failure is not caught by the handler below.
        JsonObject jsonObject = GsonUtil.parseObject(info).getAsJsonObject();

        try {
            // A message without "oper" throws here. The outer catch logs it, and nothing else
            // happens.
            int oper = jsonObject.get("oper").getAsInt();
            switch (oper) {
                case 5:
                case 6:
                    Log.d(TAG, "displayControlInfo type=" + type + " information=" + info);
                    break;
                case 11:
                case 110:
                    if (jsonObject.has("result")) {
                        // A busy result ends handling at once, and no device-state update is sent.
                        if (jsonObject.get("result").getAsInt() == Constant.STATE_SERVER_BUSY_CODE) {
                            mListener.onRelayServerConnected(RemoteControlListener.RELAY_SERVER_BUSY_FAILED);
                            break;
                        }
                    }

                    // A missing dev_state counts as offline, so only dev_state == 1 means online.
                    int devState = 0;
                    if (jsonObject.has("dev_state")) {
                        devState = jsonObject.get("dev_state").getAsInt();
                    }
                    // file_chl == 1 sends the message to the file-forwarding channel. Any other
                    // value, or no value, treats it as a PC state update.
                    boolean isFileChannel = jsonObject.has("file_chl") && jsonObject.get("file_chl").getAsInt() == 1;
                    if (isFileChannel) {
                        // A missing file_tt_full counts as 0, so the exceed date is set only for
                        // an explicit 1.
                        int fileTransSize = jsonObject.has("file_tt_full") ? jsonObject.get("file_tt_full").getAsInt() : 0;
                        if (fileTransSize == 1) {
                            ApplicationConfig.getInstance().setFileTransferExceedDate();
                        }
                        mFileTransferManager.setFileForwardChannelOnline(devState == 1);
                        // Both waiting keys get the same online flag.
                        mFileTransferManager.addBlockingFunMessage("FORWARD_NOTIFY", devState == 1);
                        mFileTransferManager.addBlockingFunMessage("FORWARD_RESULT", devState == 1);
                    } else {
                        // Only online, charging and possibly enabledRdp are set here. charging is
                        // always true, and enabledRdp is set only when can_control is present.
                        PcDetailedInfo infoState = new PcDetailedInfo();
                        infoState.online = devState == 1;
                        infoState.charging = true;
                        if (jsonObject.has("can_control")) {
                            infoState.enabledRdp = jsonObject.get("can_control").getAsInt() == 1;
                        }

                        mListener.onPcDetailedUpdate(infoState);
                    }
                    break;
                case 13:
                    // Unlike oper 11, file_tt_full is required here. Without it the outer catch
                    // logs the exception.
                    if (jsonObject.get("file_tt_full").getAsInt() == 1) {
                        ApplicationConfig.getInstance().setFileTransferExceedDate();
                    }
                    break;
                case 8: {
                    // "msg" is itself a JSON string, which is parsed again for shortcutCreate and
                    // remoteCtrlChange.
                    String msg = jsonObject.get("msg").getAsString();
                    String msgType = jsonObject.get("type").getAsString();
                    Log.d(TAG, "onControlMsgReceived: msg: "
                        + EncodeUtil.encodeStr(msg) + ", msgType: " + msgType);
                    switch (msgType) {
                        case "shortcutCreate": {
                            Shortcuts shortcut = GsonUtil.toJavaObject(msg, Shortcuts.class);
                            ConnectionStateManager.getInstance().notifyCreateShortcut(shortcut);
                            break;
                        }
                        // These two types are accepted and ignored.
                        case "newVersion":
                            break;
                        case "uploadMemLogs":
                            break;
                        case "deviceBinded": {
                            PcDetailedInfo pcInfo = new PcDetailedInfo();
                            pcInfo.bound = true;
                            mListener.onPcDetailedUpdate(pcInfo);
                            break;
                        }
                        case "remoteCtrlChange": {
                            JsonObject data = GsonUtil.parseObject(msg).getAsJsonObject();
                            PcDetailedInfo pcInfo = new PcDetailedInfo();
                            pcInfo.enabledRdp = data.get("enable").getAsBoolean();
                            mListener.onPcDetailedUpdate(pcInfo);
                            break;
                        }
                        case "kickDevice": {
                            // A kick is reported with the value 131, the same value this class
                            // sends as the oper of its reply for opers 31 and 40.
                            mListener.onPcDisconnectRdp(131);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                }
                case 31:
                case 40: {
                    // Acknowledge the disconnect to the PC
                    JsonObject object = new JsonObject();
                    object.add("oper", new JsonPrimitive(131));
                    sendControlData(2, object.toString());
                    // The notification is shown only for oper 31 while the app is in the
                    // background. Oper 40 never produces one, but the listener is told in both
                    // cases.
                    if (!MiApp.isAppInForeground() && oper == 31) {
                        Context context = MiApp.getAppContext();
                        ServiceNotificationManager.getNotification(context);
                        ServiceNotificationManager
                            .sendNotification(context,
                                context.getString(R.string.the_remote_control_is_closed), "");
                    }
                    mListener.onPcDisconnectRdp(oper);
                    break;
                }

                case 32: {
                    String msgType = jsonObject.get("type").getAsString();
                    switch (msgType) {
                        case "queryStatus": {
                            break;
                        }
                        case "queryStatusResponse": {
                            // Both power and enableRDP must be present. If either is missing, the
                            // local catch logs the error and no update is sent.
                            try {
                                JsonObject data = jsonObject.getAsJsonObject("data");
                                data.get("power").getAsInt();
                                int enabledRdp = data.get("enableRDP").getAsInt();
                                PcDetailedInfo pcInfo = new PcDetailedInfo();
                                pcInfo.online = true;
                                pcInfo.enabledRdp = (enabledRdp == 1);
                                pcInfo.charging = true;
                                mListener.onPcDetailedUpdate(pcInfo);
                                break;
                            } catch (Exception e) {
                                GLog.e(TAG, e.getMessage());
                                break;
                            }
                        }
                        case "fileTransferRequestCmd":
                            // The "data" object is passed on unchanged.
                            JsonObject cmd = jsonObject.getAsJsonObject("data");
                            mFileTransferManager.requestFileTransfer(cmd);
                            break;
                        case "fileTransferResponseCmd": {
                            JsonObject data = jsonObject.getAsJsonObject("data");
                            boolean accepted = data.get("accepted").getAsBoolean();
                            // Only the accepted flag comes from the message, and the other four
                            // values are zero.
                            TransferFileEntry.Response response = new TransferFileEntry.Response(accepted, 0, 0, 0, 0);
                            mFileTransferManager.handleTransferResponse(response);
                            break;
                        }
                        case "fileTransferForwardNotifyCmd":
                            // "DIRCT_RESULT" false is queued first. "FORWARD_NOTIFY" true follows
                            // about 1000 ms later on an io thread, so the order is kept without
                            // blocking the calling thread.
                            mFileTransferManager.addBlockingFunMessage("DIRCT_RESULT", false);
                            Single.just(true).observeOn(Schedulers.io()).subscribe(b -> {
                                Thread.sleep(1000);
                                mFileTransferManager.addBlockingFunMessage("FORWARD_NOTIFY", true);
                            });
                            break;
                        case "fileTransferDoneCmd":
                            mFileTransferManager.addBlockingFunMessage("FORWARD_DONE", true);
                            break;
                        case "fileTransferForwardCancelCmd":
                            // A cancel command for a transfer that is not running is ignored.
                            if (mFileTransferManager.isRunning()) {
                                mFileTransferManager.cancelTransfer(true,
                                    MiApp.getAppContext().getString(R.string.pcdisconnected_file_transfer_stop),
                                    true, 0);
                            }
                            break;
                        case "clipboardCmd":
                            try {
                                String data = jsonObject.get("data").getAsString();
                                ConnectionStateManager.getInstance().updateClipboard(data);
                            } catch (Exception e) {
                                GLog.e(TAG, e.getMessage());
                            }
                            break;
                        default:
                            GLog.w(TAG, "Unexpected value: " + msgType);
                            break;
                    }
                    break;
                }
                case 33: {
                    // Without "current" the message is ignored, and no media update is sent.
                    if (!jsonObject.has("current")) {
                        break;
                    }

                    MediaInfo mediaInfo = new MediaInfo();
                    // Both codecs are fixed at 1 and are not read from the message.
                    mediaInfo.videoCodec = 1;
                    mediaInfo.audioCodec = 1;
                    mediaInfo.currentMonitor = jsonObject.get("current").getAsInt();

                    // Each element must have id, name, width, height and rotate. A missing field
                    // throws into the outer catch, and no update is sent. monitorNames and
                    // monitors are filled in the same order, so their indexes match.
                    jsonObject.getAsJsonArray("data").forEach(element -> {
                        JsonObject obj = element.getAsJsonObject();
                        int id = obj.get("id").getAsInt();
                        String name = obj.get("name").getAsString();
                        int width = obj.get("width").getAsInt();
                        int height = obj.get("height").getAsInt();
                        int rotate = obj.get("rotate").getAsInt();
                        mediaInfo.monitorNames.add(name);
                        mediaInfo.monitors.add(
                            new MediaInfo.Monitor(id, name, width, height, rotate));
                    });
                    mListener.onMediaInfoUpdate(mediaInfo);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            GLog.e(TAG, "onControlMsgReceived", e);
        }
    }

    /**
     * Null packets are dropped. Only type 3 goes to the file transfer manager, and other types are
     * only logged.
     */
    private void onByteDataReceived(int type, int size, byte[] data) {
        if (null != data) {
            GLog.v(TAG, "onByteDataReceived type=" + type + ", size=" + size);
            if (type == 3) {
                try {
                    mFileTransferManager.receivePackage(data, size);
                } catch (Exception e) {
                    GLog.e(TAG, e.getMessage());
                }
            }
        }
    }

    // =============== MediaPlayer ===============

    public void startMediaPlayer(MainSurface surface) {
        // Playback always uses HEVC video and raw audio.
        mMediaNative.startMediaPlayer(surface, "video/hevc", "audio/raw");
    }

    /**
     * Native media is paused first, then recording is stopped before the player. Each step runs
     * only if it is active. stop and stopShare both call this.
     */
    public void destroyMediaPlayer() {
        nativePauseMedia();
        if (mMediaNative.recordingStream()) {
            mMediaNative.stopRecordStream();
        }
        if (mMediaNative.mediaPlayerStarted()) {
            mMediaNative.stopMediaPlayer();
        }
    }

    public void startRecordStream(String outputFile) {
        // A key frame is requested only after recording has started, so the recorded stream has a
        // frame to start from.
        if (mMediaNative.startRecordStream(outputFile)) {
            nativeRequestKeyFrame();
        }
    }

    public boolean recordingStream() {
        return mMediaNative.recordingStream();
    }

    public void stopRecordStream() {
        mMediaNative.stopRecordStream();
    }

}
