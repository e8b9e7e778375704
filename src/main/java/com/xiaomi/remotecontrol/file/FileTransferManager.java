/*
 * Acts as the single entry point for file transfers. After init it holds one FileTransferImpl and
 * one FileGlobal quota tracker, and most calls pass straight through to FileTransferImpl. An
 * incoming transfer offer arrives as JSON in requestFileTransfer and becomes a
 * TransferFileEntry.Request. handleRequest then either rejects it, or, once storage permission is
 * granted and no transfer is running, starts receiving and replies with fileTransferResponseCmd.
 * Response objects reach BlockingFunMessageQueue through handleTransferResponse as ACCEPT
 * messages. init must run before any other instance method, because the delegating fields stay
 * null until then.
 */
package com.xiaomi.remotecontrol.file;

import android.content.Context;

import cody.bus.ElegantBus;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.melrino.mipad.R;
import com.obmerex.utils.ToastUtils;
import com.obmerex.utils.net.WifiUtils;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.GsonUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileTransferManager {
    public static final String TAG = "FileTransferManager";
    /**
     * Used for permission requests and toast text; the singleton keeps whichever context the
     * latest init passed in.
     */
    private Context mContext;
    private FileTransferImpl mFileTransferImpl;
    private FileGlobal mFileGlobal;
    public static final String FT_FORWARD_NOTIFY = "FORWARD_NOTIFY";
    public static final String FT_FORWARD_RESULT = "FORWARD_RESULT";
    public static final String FT_FORWARD_DONE = "FORWARD_DONE";
    public static final String FT_DIRCT_RESULT = "DIRCT_RESULT";
    public static final String DIR_CONN_TYPE_NONE = "NONE";

    /**
     * Holder idiom: the instance is built on the first getInstance call, and the JVM's class
     * initialisation makes that creation happen once even across threads.
     */
    private static class SingletonHolder {
        private static final FileTransferManager INSTANCE = new FileTransferManager();
    }

    private FileTransferManager() {
    }

    public static FileTransferManager getInstance() {
        return FileTransferManager.SingletonHolder.INSTANCE;
    }

    /**
     * Calling init again replaces the context and refetches the FileTransferImpl instance but
     * keeps the existing FileGlobal, so the counted usage is not reset.
     */
    public void init(Context context) {
        this.mContext = context;
        mFileTransferImpl = FileTransferImpl.getInstance();
        if (mFileGlobal == null) {
            // Today's usage, counted from 0; creating it fetches the transfer limit from the server.
            mFileGlobal = new FileGlobal();
        }
    }

    /**
     * False when the PC has reported today's quota full or these bytes would pass it; the exceed
     * event is posted then. Otherwise the bytes are counted as used.
     */
    public boolean canSendMoreFile(long size) {
        // The date flag is tested first, and || short-circuits, so when it is set
        // mFileGlobal.canSendMoreFile is never called and nothing is counted for the refused file.
        if (ApplicationConfig.getInstance().isFileTransferExceedDate() || !mFileGlobal.canSendMoreFile(size)) {
            ElegantBus.getDefault(ConnectionStateManager.EVENT_FILE_TRANSFER_EXCEED).post(0);
            return false;
        }
        return true;
    }

    public void addBlockingFunMessage(String msg, boolean accepted) {
        BlockingFunMessageQueue.getInstance().sendMessage(msg, accepted);
    }

    public void setDirectConnectionType(String cmd) {
        mFileTransferImpl.setDirectConnectionType(cmd);
    }

    public int getIsDirectConnection() {
        return mFileTransferImpl.getIsDirectConnection();
    }

    public void setDirectConnection(int isDirectConnection) {
        mFileTransferImpl.setDirectConnection(isDirectConnection);
    }

    public void setFileForwardChannelOnline(boolean isForwardChannelOnline) {
        GLog.d(TAG, String.valueOf(isForwardChannelOnline));
        mFileTransferImpl.setFileForwardChannelOnline(isForwardChannelOnline);
    }

    public void sendFileProgress(TransferFileEntry.Request request) {
        mFileTransferImpl.sendFileProgress(request);
    }

    public void receivePackage(byte[] data, int length) {
        mFileTransferImpl.receivePackage(data, length);
    }

    public boolean isRunning() {
        return mFileTransferImpl.isRunning();
    }

    public void cancelTransfer(boolean notify, String reason, boolean canceledByUser, int direction) {
        mFileTransferImpl.cancelTransfer(notify, reason, canceledByUser, direction);
    }

    public int getChannelState() {
        return mFileTransferImpl.getChannelState();
    }

    public void setChannelState(int channelState) {
        mFileTransferImpl.setChannelState(channelState);
    }

    /**
     * Optional keys keep the Request defaults when absent: isTakePhoto false, mode null,
     * isDirectConnection false; ip and isClipboardRequest are never read here. For example,
     * {"mode":"LOCA_OUT","list":[{"size":10,"index":0,"name":"a.txt","random":5}]} yields one
     * Information entry. Any parse error aborts the whole request before handleRequest, leaving
     * only a log line and no reply.
     */
    public void requestFileTransfer(JsonObject data) {
        GLog.log(TAG, "[FT] requestFileTransfer* data: " + data);
        try {
            TransferFileEntry.Request request = new TransferFileEntry.Request();
            if (data.has("isTakePhoto")) {
                request.isTakePhoto = data.get("isTakePhoto").getAsBoolean();
            }
            if (data.has("mode")) {
                request.mode = data.get("mode").getAsString();
            }
            if (data.has("isDirectConnection")) {
                request.isDirectConnection = data.get("isDirectConnection").getAsBoolean();
            }
            // A missing list makes getAsJsonArray return null, so forEach throws; that case, a
            // non-array value, or an entry lacking size, index, name or random all land in the
            // catch below.
            data.getAsJsonArray("list").forEach(obj -> {
                JsonObject jsonObject = obj.getAsJsonObject();
                TransferFileEntry.Information i = new TransferFileEntry.Information();
                i.size = jsonObject.get("size").getAsLong();
                i.index = jsonObject.get("index").getAsInt();
                i.name = jsonObject.get("name").getAsString();
                i.random = jsonObject.get("random").getAsInt();
                request.list.add(i);
            });

            handleRequest(request);
        } catch (Exception e) {
            GLog.e(TAG, "requestFileTransfer* e: " + e);
        }
    }

    /**
     * While a transfer is running the offer is rejected at once; otherwise all-files storage
     * access is requested and the outcome arrives asynchronously in the callback.
     */
    private void handleRequest(TransferFileEntry.Request request) {
        if (!mFileTransferImpl.isRunning()) {
            XXPermissions.with(mContext).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
                @Override
                public void onGranted(List<String> permissions, boolean allGranted) {
                    // Running is checked again because a transfer may have started while the
                    // permission request was pending.
                    if (!mFileTransferImpl.isRunning()) {
                        String mode = request.mode;
                        GLog.log(TAG, "[FT] handleRequest mode: " + mode);
                        // The receive side is set up before the acceptance reply goes out.
                        mFileTransferImpl.receiveFileProgress(request);
                        // Constant-first equals tolerates a null mode; only LOCA_OUT adds this
                        // device's Wi-Fi IP to the reply.
                        if ("LOCA_OUT".equals(mode)) {
                            String ipAddress = WifiUtils.getLocalIpAddress(MiApp.getAppContext());
                            ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferResponseCmd", apiSendFileTransferResponse(true, ipAddress));
                        } else {
                            ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferResponseCmd", apiSendFileTransferResponse(true));
                        }
                    } else {
                        ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferResponseCmd", apiSendFileTransferResponse(false));
                    }
                }

                @Override
                public void onDenied(List<String> permissions, boolean doNotAskAgain) {
                    // A denial always sends a rejection first; with doNotAskAgain the system no
                    // longer shows the prompt, so the settings page is opened instead.
                    ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferResponseCmd", apiSendFileTransferResponse(false));
                    if (doNotAskAgain) {
                        ToastUtils.show(mContext.getString(R.string.please_go_to_settings_page_to));
                        XXPermissions.startPermissionActivity(mContext, permissions);
                    } else {
                        ToastUtils.show(mContext.getString(R.string.failed_to_get_storage_permission));
                    }
                }
            });
        } else {
            ConnectionStateManager.getInstance().sendRemoteCtrl("fileTransferResponseCmd", apiSendFileTransferResponse(false));
        }
    }

    /**
     * Only type 0 responses reach the blocking queue, and all others are dropped. A rejection
     * reaches the sender's ACCEPT wait as accepted = false.
     */
    public void handleTransferResponse(TransferFileEntry.Response response) {
        if (response.type == 0) {
            BlockingFunMessageQueue.getInstance().sendMessage("ACCEPT", response.accepted);
        }
    }

    public JsonObject apiSendFileTransferResponse(boolean accepted) {
        JsonObject data = new JsonObject();
        data.add("accepted", new JsonPrimitive(accepted));
        return data;
    }

    public JsonObject apiSendFileTransferResponse(boolean accepted, String localIP) {
        JsonObject data = new JsonObject();
        data.add("accepted", new JsonPrimitive(accepted));
        data.add("ip", new JsonPrimitive(localIP));
        return data;
    }

    /**
     * Wraps a command with oper 32, dev 0 and type set to cmd; data is added only when non-null,
     * so fileAppRemoteCtrl("x", null) carries just those three keys.
     */
    public String fileAppRemoteCtrl(String cmd, Object data) {
        Map<String, Object> msg = new HashMap<>();
        msg.put("oper", 32);
        msg.put("dev", 0);
        msg.put("type", cmd);
        if (data != null) {
            msg.put("data", data);
        }
        return GsonUtil.toString(msg);
    }
}
