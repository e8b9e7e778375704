/*
 * Bridges a native screen-share core with the app: it creates the core, receives its callbacks,
 * and turns them into shared device state, EventBus events, message-queue signals and replies sent
 * back through the core. Status callbacks keep bit masks in DeviceStateManager for the
 * direct-connection and file-channel paths, while control callbacks carry JSON whose "oper" field
 * picks a branch. Byte and AV data are routed to the file-transfer component and back into the
 * core. startSSlib must run before the other library calls, since it creates the core held in mLc
 * and takes a Wi-Fi lock that stopSSlib releases. Replies carry sequence numbers from one
 * synchronized counter.
 */
package com.melrino.mipad.service;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.application.MFMiApp;
import com.melrino.mipad.broadcast.ServiceNotificationManager;
import com.melrino.mipad.common.BlockinkFunMessageQueue;
import com.melrino.mipad.common.Debounce;
import com.melrino.mipad.common.FileTransferComponentRx;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.melrino.mipad.data.entity.FileTransferRequest;
import com.melrino.mipad.data.entity.Shortcuts;
import com.melrino.mipad.event.LibAuthFailedEvent;
import com.melrino.mipad.event.LibCoonSvrEvent;
import com.melrino.mipad.event.LibCreateShortcutEvent;
import com.melrino.mipad.event.LibFileTransferRequestEvent;
import com.melrino.mipad.event.LibFileTransferResponseEvent;
import com.melrino.mipad.event.LibLogoutEvent;
import com.melrino.mipad.event.LibNewVersionEvent;
import com.melrino.mipad.event.LibPcBindedEvent;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.event.LibUpdateCertEvent;
import com.melrino.mipad.event.LibVideoSizeChangeEvent;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.MemLogStrategy;
import com.velnotra.sshare.core.SShareCore;
import com.velnotra.sshare.core.SShareCoreFactory;
import com.velnotra.sshare.core.SShareCoreListener;
import com.obmerex.utils.H264ToMP4;
import com.obmerex.utils.H264ToMP4Converter;
import com.obmerex.utils.ToastUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public final class BusinessManager implements SShareCoreListener {
	private static final String THIS_FILE = "BusinessManager";

	private static int special_model;
	int logerfilter;
	private int last_network_status;
	private boolean sendSignalingOnce;
	boolean recordRawData;
	private File recordingFile;
	private String storePath;
	private long recordingLen;
	private FileOutputStream recordingFos;
	private PowerManager mPowerManager;

	private AudioManager mAudioManager;

	private Resources mR;
	private SShareCore mLc;

	private Context ctx;
	private int videoRoutingPath;

	private String uaBasePath;
	private final String FaramUaInitialConfigFile;
	/**
	 * Static, so one lock slot is shared by every instance; each start releases whatever lock the
	 * previous start left held.
	 */
	private static WifiManager.WifiLock wfLock;
	H264ToMP4 h264ToMP4;
	H264ToMP4Converter h264ToMP4Converter;
	private ManagerListener managerListener;

	public interface ManagerListener {
		void updateClipboard(String text);
	}

	/**
	 * Only reads paths and system services here; the share core is not created until startSSlib,
	 * so getLc returns null until then.
	 */
	public BusinessManager(Context ctx,ManagerListener managerListener) {
		logerfilter = 0;
		recordRawData = false;
		storePath = null;
		recordingFos = null;
		recordingFile = null;
		recordingLen = 0L;
		this.managerListener = managerListener;
		// Resolves to the app's internal files directory plus "/sshare", the same directory that
		// startFwebLib creates.
		FaramUaInitialConfigFile = ctx.getFilesDir().getAbsolutePath() + "/sshare";
		Logger.d(" ------ BusinessManager created lib api init FaramUaInitialConfigFile " + FaramUaInitialConfigFile);
		// The string names "audio" and "power" are the values of Context.AUDIO_SERVICE and
		// Context.POWER_SERVICE.
		mAudioManager = (AudioManager)ctx.getSystemService("audio");
		mPowerManager = (PowerManager)ctx.getSystemService("power");
		mR = ctx.getResources();
		this.ctx = ctx;
		last_network_status = 0;
		sendSignalingOnce = true;
		videoRoutingPath = 0;
	}


	/**
	 * Both status codes 12 and 13 below pass their toast task to netQualityDebounceA with a 10000
	 * ms interval.
	 */
	private Debounce netQualityDebounceA = new Debounce();
	private Debounce netQualityDebounceB = new Debounce();
	/**
	 * Status callback of the share library.
	 * @param lc
	 * @param type  status code
	 * @param msg  status text; contains "Auth failed" when authentication failed
	 */
	@Override
	public void displayStatus(final SShareCore lc, int type, String msg) {
		try {
			String str = "lib api status >>> type: " + type
					+ " msg: " + msg;
			Logger.w(str);
			Log.i(TAG, str);
			// Every status is logged and copied into the in-memory log kept by DeviceStateManager
			// before the switch acts on it.
			DeviceStateManager.getInstance().addLogs(str);
			switch (type) {
				case 0:
					EventBus.getDefault().post(new LibCoonSvrEvent());
					break;
				case 1:
					DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.INIT);
					// matches needs the whole string to fit, so the leading and trailing ".*" let
					// the phrase appear anywhere in msg; a null msg throws and lands in the catch
					// below.
					if(msg.matches(".*Auth failed.*")) {
						Logger.w(" **** auth failed");
						stopSSlib();
						EventBus.getDefault().post(new LibAuthFailedEvent());
					}
					break;
				case 10:
					// 证书错误，重启库
					Logger.w(" **** Cert error, restart lib !!!");
					stopSSlib();
					EventBus.getDefault().post(new LibUpdateCertEvent());
					break;
				case 2:
					if(msg.matches(".*Version.*")) {
						DeviceStateManager.getInstance().setLibVersion(msg);
					}
					break;
				case 3:
					videoRoutingPath    = 1;
					int ice_check_local = DeviceStateManager.getInstance().getIsDirectConnection();
					// Bit 0x01 marks the local direct path and 0x02 the remote one; clearing bit 0
					// keeps the remote bit, e.g. 3 becomes 2, and the type stays set because the
					// result is not 0.
					ice_check_local     = ice_check_local & 0xFE;
					DeviceStateManager.getInstance().setDirectConnection(ice_check_local);
					if(ice_check_local == 0){
						DeviceStateManager.getInstance().setDirectConnectionType("NONE");
					}
					Logger.d("SSLIB_CONN_DEST_DISCONN");
					break;
				case 4:
					int ice_check_local_ready = DeviceStateManager.getInstance().getIsDirectConnection();
					// Setting bit 0x01 turns 0 into 1 or 2 into 3; msg is stored as the direct
					// connection type.
					ice_check_local_ready = ice_check_local_ready | 0x01;
					DeviceStateManager.getInstance().setDirectConnection(ice_check_local_ready);
					DeviceStateManager.getInstance().setDirectConnectionType(msg);
					Logger.d("SSLIB_CONN_DEST_READY");
					break;
				case 5:
					int ice_check_remote_ready = DeviceStateManager.getInstance().getIsDirectConnection();
					ice_check_remote_ready = ice_check_remote_ready | 0x02;
					DeviceStateManager.getInstance().setDirectConnection(ice_check_remote_ready);
					DeviceStateManager.getInstance().setDirectConnectionType(msg);
					Logger.d("SSLIB_OPPOSITE_CONN_IN_READY") ;
					break;
				case 6:
					int ice_check_remote_disconn = DeviceStateManager.getInstance().getIsDirectConnection();
					// Clears the remote bit 0x02, e.g. 3 becomes 1; only when both bits are gone
					// is the type reset to "NONE".
					ice_check_remote_disconn = ice_check_remote_disconn & 0xFD;
					DeviceStateManager.getInstance().setDirectConnection(ice_check_remote_disconn);
					if(ice_check_remote_disconn == 0){
						DeviceStateManager.getInstance().setDirectConnectionType("NONE");
					}
					Logger.d("SSLIB_OPPOSITE_CONN_IN_DISCONN");
					break;
				case 7:
					Logger.d("direct file chl ok");
					// The file channel state uses the same two-bit layout: 0x01 for the direct
					// channel, 0x02 for the server channel.
					int dircetstate = DeviceStateManager.getInstance().getFileChannelState() | 0x01;
					DeviceStateManager.getInstance().setFileChannelState(dircetstate);
					// Signals the result on the "DIRCT_RESULT" key of the shared blocking message
					// queue, true here and false in case 8.
					BlockinkFunMessageQueue.getInstance().sendMessage("DIRCT_RESULT", true);
					break;
				case 8:
					Logger.d("direct file chl fail");
					int dircetstate_fail = DeviceStateManager.getInstance().getFileChannelState() & 0xFE;
					DeviceStateManager.getInstance().setFileChannelState(dircetstate_fail);
					BlockinkFunMessageQueue.getInstance().sendMessage("DIRCT_RESULT", false);
					break;
				case 9:
					Logger.d("svr file chl ok");
					int svrstate = DeviceStateManager.getInstance().getFileChannelState() | 0x02;
					DeviceStateManager.getInstance().setFileChannelState(svrstate);
					break;
				case 11:
					Logger.d("svr file chl fail");
					int svrstate_fail = DeviceStateManager.getInstance().getFileChannelState() & 0xFD;
					DeviceStateManager.getInstance().setFileChannelState(svrstate_fail);
					break;
				case 12:
					netQualityDebounceA.debounce(() ->{
						// The toast is moved onto the Android main thread with observeOn, since
						// this callback arrives from the library.
						Single.just(true)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe((it) -> {
									ToastUtils.showLong(ctx.getString(R.string.lib_quality_controll));
								});
					} , 10000L);
					break;
				case 13:
					netQualityDebounceA.debounce(() ->{
						Single.just(true)
								.observeOn(AndroidSchedulers.mainThread())
								.subscribe((it) -> {
									ToastUtils.showLong(ctx.getString(R.string.lib_quality_too_bad));
								});
					} , 10000L);
					break;



			}
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void displayControlInfo(final SShareCore lc, int type, String data) {
		// Any parse or lookup failure in the JSON, such as a missing "oper" field, throws and is
		// caught and logged by the outer catch, so the message is dropped.
		try {
			String str = "lib api ctrl >>> "
					+ "type = "
					+ String.valueOf(type)
					+ " information ="
					+ data;
			Logger.d(str);
			DeviceStateManager.getInstance().addLogs(str);

			JsonParser parser = new JsonParser();
			JsonObject obj = parser.parse(data).getAsJsonObject();
			// oper decides the branch; codes 5 and 6 are only logged, and a code with no branch is
			// ignored after logging.
			final int oper = Integer.valueOf(obj.get("oper").getAsInt());
					if (oper == 5) {
						Log.d(TAG, "displayControlInfo, type = " + String.valueOf(type) + " information =" + data);
						return;
					} else if (oper == 6) {
						Log.d(TAG, "displayControlInfo, type = " + String.valueOf(type) + " information =" + data);
						return;
					} else if (oper == 8) {
						// 服务器推送的消息，msg 为消息体
						String msgBody = obj.get("msg").getAsString();
						String msgType = obj.get("type").getAsString();
						// The "msg" field holds a second JSON string, parsed again per message
						// type; unknown types are ignored.
						Gson gson = new Gson();
						switch (msgType) {
							case "shortcutCreate": {
								Shortcuts shortcuts = gson.fromJson(msgBody, Shortcuts.class);
								EventBus.getDefault().post(new LibCreateShortcutEvent(shortcuts));
								return;
							}
							case "deviceBinded": {
								DeviceStateManager.getInstance().setPcBinded(true);
								EventBus.getDefault().post(new LibPcBindedEvent());
								return;
							}
							case "remoteCtrlChange": {
								// Reads the boolean "enable" from the nested message body; a
								// missing field throws and the outer catch logs it.
								boolean enable = parser.parse(msgBody).getAsJsonObject().get("enable").getAsBoolean();
								DeviceStateManager.getInstance().setRemoteCtrlEnable(enable);
								return;
							}
							case "newVersion": {
								EventBus.getDefault().post(new LibNewVersionEvent());
								return;
							}
							case "kickDevice": {
								DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PAD_QUIT);
								EventBus.getDefault().post(new LibPcConfirmDisconnetEvent(131, false, "kick device"));
								return;
							}
							case "uploadMemLogs": {
								try{
									MemLogStrategy.WriteHandler.upload(parser.parse(msgBody).getAsJsonObject().get("tag").getAsString());
								}catch (Exception e){
									Logger.e(e.getMessage());
								}
								return;
							}
							default:
								return;
						}
					}
					else if (oper == 31) {
						// Acknowledges with oper 131 and the next sequence number on data channel
						// 2; the send has its own try so a failed send still lets the disconnect
						// steps below run.
						Gson gson = new GsonBuilder().create();
						HashMap<String, Object> map = new HashMap<>();
						map.put("oper", 131);
						map.put("seq", getMsgSeq());
						String info = gson.toJson(map);
						try{
							getLc().android_sslib_send_string_data(2,info);
						}catch (Exception e){
							Logger.e(e.getMessage());
						}
						//确认pc 断开
						try{
							EventBus.getDefault().post(new LibPcConfirmDisconnetEvent(31,false,"pc notify 31"));
							// The system notification is raised only while the app is in the
							// background.
							if(!MFMiApp.isAppInForeground()){
								ServiceNotificationManager.sendNotification(ctx.getApplicationContext(), ctx.getString(R.string.the_remote_control_is_closed), "");
							}
							DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PAD_QUIT);
						}catch (Exception e){
							Logger.e(e.getMessage());
						}
					} else if (oper == 131) {
						// On oper 131 the state drops back to INIT, unlike oper 31 which sets
						// PAD_QUIT.
						if(!MFMiApp.isAppInForeground()){
							ServiceNotificationManager.sendNotification(ctx.getApplicationContext(), ctx.getString(R.string.the_remote_control_is_closed), "");
						}
						DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.INIT);
					} else if (oper == 32) {
						try{
							String cmdType= obj.get("type").getAsString();
							switch (cmdType){
								case "fileTransferRequestCmd" : {
									JsonObject jsonData = obj.getAsJsonObject("data");
									// isTakePhoto, mode and isDirectConnection are optional and
									// keep the request's defaults when absent, while "list" and
									// each entry's fields are required.
									FileTransferRequest request = new FileTransferRequest();
									if(jsonData.has("isTakePhoto")){
										request.isTakePhoto = jsonData.get("isTakePhoto").getAsBoolean();
									}
									if(jsonData.has("mode")){
										request.mode = jsonData.get("mode").getAsString();
									}
									if(jsonData.has("isDirectConnection")){
										request.isDirectConnection = jsonData.get("isDirectConnection").getAsBoolean();
									}
									JsonArray list = jsonData.getAsJsonArray("list");
									for (JsonElement element : list) {
										JsonObject jsonObject = element.getAsJsonObject();
										FileTransferInfo fileTransferInfo = new FileTransferInfo();
										fileTransferInfo.size = jsonObject.get("size").getAsLong();
										// Each file starts at index 0 with is_send 0, and both its
										// last and dynamic sequence begin at the sender's
										// last_seq.
										fileTransferInfo.index = 0;
										fileTransferInfo.name = jsonObject.get("name").getAsString();
										fileTransferInfo.file_index = jsonObject.get("file_index").getAsLong();
										long last_seq = jsonObject.get("last_seq").getAsLong();
										fileTransferInfo.setLastSeq(last_seq);
										fileTransferInfo.setDynamicSeq(last_seq);
										fileTransferInfo.is_send = 0;
										fileTransferInfo.setFileMd5(jsonObject.get("file_md5").getAsString());
										request.list.add(fileTransferInfo);
									}
									EventBus.getDefault().post(new LibFileTransferRequestEvent(request));
									return;
								}
								case "fileTransferResponseCmd":{
									boolean is_accept = obj.get("data").getAsJsonObject().get("accepted").getAsBoolean();
									long file_index = obj.get("data").getAsJsonObject().get("file_index").getAsLong();
									long last_seq = obj.get("data").getAsJsonObject().get("last_seq").getAsLong();
									// The fifth argument differs per command: 0 for a response, 1
									// for a sequence confirmation and 2 for a done message.
									EventBus.getDefault().post(new LibFileTransferResponseEvent(is_accept,file_index,last_seq,0,0));
									return;
								}
								case "fileTransferConfirmSeq":{
									long file_index = obj.get("data").getAsJsonObject().get("file_index").getAsLong();
									long last_seq = obj.get("data").getAsJsonObject().get("last_seq").getAsLong();
									int resend = obj.get("data").getAsJsonObject().get("resend").getAsInt();
									EventBus.getDefault().post(new LibFileTransferResponseEvent(true,file_index,last_seq,resend,1));
									return;
								}
								case "fileTransferDoneCmd" : {
									// Signals "FORWARD_DONE" on the message queue before the done
									// event is posted.
									BlockinkFunMessageQueue.getInstance().sendMessage("FORWARD_DONE", true);
									long file_index = obj.get("data").getAsJsonObject().get("file_index").getAsLong();
									long last_seq = obj.get("data").getAsJsonObject().get("last_seq").getAsLong();
									EventBus.getDefault().post(new LibFileTransferResponseEvent(true,file_index,last_seq,0,2));
									return;
								}
								case "fileTransferCloseChlCmd": {
									// Passes null to getInstance, relying on an instance that
									// already exists.
									FileTransferComponentRx.getInstance(null).tryStopFileConn();
									return;
								}
								case "fileTransferForwardCancelCmd": {
									if(FileTransferComponentRx.getInstance(null).isRunning()){
										FileTransferComponentRx.getInstance(null).cancelTransfer(true,GlobalConfig.getInstance().getCtx().getString(R.string.pcdisconnected_file_transfer_stop), true, 0);
									}
									return;
								}
								case "fileTransferForwardNotifyCmd": {
									// Reports the direct path as failed at once, then a second
									// later on an IO thread signals "FORWARD_NOTIFY" with true;
									// the sleep blocks only that IO thread.
									BlockinkFunMessageQueue.getInstance().sendMessage("DIRCT_RESULT", false);
									Single.just(true).observeOn(Schedulers.io()).subscribe((x) -> {
										Thread.sleep(1000L);
										boolean usedirnet = true;
										BlockinkFunMessageQueue.getInstance().sendMessage("FORWARD_NOTIFY", usedirnet);
									});
									return;
								}
								case "clipboardCmd":{
									try{
										// "data" is read as a plain string here rather than as an
										// object, and is handed to the listener given in the
										// constructor.
										String clip = obj.get("data").getAsString();
										managerListener.updateClipboard(clip);
									}catch (Exception e){
										Logger.e(e.getMessage());
									}
									return;
								}
								case "logoutCmd":{
									EventBus.getDefault().post(new LibLogoutEvent());
									return;
								}
								case "queryStatusResponse" :{
									try{
										JsonObject data1= obj.get("data").getAsJsonObject();
										// "power" and "enableRDP" are integers where 1 means true
										// and any other value false.
										Integer pcPower = data1.get("power").getAsInt();
										Integer pcremote = data1.get("enableRDP").getAsInt();
										DeviceStateManager.getInstance().setPcPowerPluging(pcPower == 1);
										DeviceStateManager.getInstance().setRemoteCtrlEnable(pcremote==1);
									}catch (Exception e){
										Logger.e(e.getMessage());
									}
									return;
								}
								default:
									return;
							}
						}catch (Exception e){
							Logger.e(e.getMessage());
						}

					} else if (oper == 11 || oper == 110) {
					// dev_state defaults to 0 when absent, which the code treats as offline.
					Integer devState = 0;
					if (obj.has("dev_state")) {
						devState = obj.get("dev_state").getAsInt();
					}
					Integer h264Mode = 0;
					boolean isFileChannel = false;
					if (obj.has("file_chl")) {
						isFileChannel = obj.get("file_chl").getAsInt() == 1;
						Logger.d(" isFileChannel " + isFileChannel);
					}
					// With file_chl equal to 1 the message describes the file forwarding channel,
					// and the same online flag is signalled on both "FORWARD_NOTIFY" and
					// "FORWARD_RESULT".
					if(isFileChannel){
						DeviceStateManager.getInstance().setFileForwardChannelOnline(devState == 1);
						BlockinkFunMessageQueue.getInstance().sendMessage("FORWARD_NOTIFY", devState == 1);
						BlockinkFunMessageQueue.getInstance().sendMessage("FORWARD_RESULT", devState == 1);
					}else{
						if (obj.has("h265")) {
							h264Mode = obj.get("h265").getAsInt();
						}
						String pcAddr = null;
						if (obj.has("pc_addr")) {
							pcAddr = obj.get("pc_addr").getAsString();
						}
						if (obj.has("pc_power")) {
							Integer pcPower = obj.get("pc_power").getAsInt();
							DeviceStateManager.getInstance().setPcPowerPluging(pcPower == 1);
						}
						if (obj.has("can_control")) {
							Integer pcremote = obj.get("can_control").getAsInt();
							DeviceStateManager.getInstance().setRemoteCtrlEnable(pcremote==1);
						}

						if (devState == 1) {
							// Promotes to PC_ONLINE only from states at or before SVR_CONNECTED in
							// enum order, so any later state is left as it is.
							if(DeviceStateManager.getInstance().getState().ordinal() <= DeviceStateManager.DSTATE.SVR_CONNECTED.ordinal()) {
								DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PC_ONLINE);
							}
						} else {
							// An offline PC stops the current share and falls back to
							// SVR_CONNECTED.
							apiDisconnect();
							DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.SVR_CONNECTED);
						}
					}
				}else  if(oper == 33){
					// Stores the reported PC resolution, then echoes width and height back under
					// oper 33 with a new sequence number.
					int value = obj.get("width").getAsInt();
					int value1 = obj.get("height").getAsInt();
					DeviceStateManager.getInstance().setPcResolutionEvt(new LibVideoSizeChangeEvent(value,value1));
					try{
						Gson gson = new GsonBuilder().create();
						HashMap<String,Object> map = new HashMap<String,Object>();
						map.put("oper", 33);
						map.put("seq", getMsgSeq());
						map.put("width", value);
						map.put("height", value1);

						String info = gson.toJson(map);
						getLc().android_sslib_send_string_data(2,
								info);
					}catch (Exception e){
						Logger.e(e.getMessage());
					}
				}

		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}

	@Override
	public void byteDataBack(SShareCore lc, int msgType, byte[] data, int len) {
		// Only message type 3 is handed to the file transfer component; other byte messages are
		// dropped.
		if (msgType == 3) {
			try {
				FileTransferComponentRx.getInstance(null).receivePackage(data,len);
			} catch (Exception e) {
				Logger.e(e.getMessage());
			}
		}
	}

	@Override
	public void avDataBack(SShareCore lc, byte[] data, int offset, int len, int flags) {
		try {
			// Records the receive time and length, then passes the same buffer slice back into the
			// core for it to process.
			DeviceStateManager.getInstance().setLastAvDataReceiveTime(new Date(), len);
			mLc.android_apply_receive_data(data, offset, len, flags);
		} catch (Exception e) {
			Logger.e(e.getMessage());
		}
	}



	/**
	 * Passes an empty server and port 0 to the library; the preferred video mode is set first so
	 * it applies to this connect.
	 */
	public int apiConnect(boolean connecting_state) {
		String svr = "";
		int svr_port = 0;
		Logger.i("lib api connect <<< ");
		SShareCore lc = getLc();
		lc.android_prefer_video_mode(GlobalConfig.getInstance().getVideoMode());
		int ret = getLc().android_sslib_connect(svr,svr_port);
		// The state becomes PC_CONNECTING only when the library returns 0 and the caller asks for
		// it.
		if(ret == 0 && connecting_state){
			DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PC_CONNECTING);
		}
		Logger.i("lib api connect result "+ret);
		return ret;
	}

	public void apiDisconnect() {
		Logger.d("lib api disconnect <<< ");
		// Stops the current share through the core; startSSlib must have run, or getLc returns
		// null.
		getLc().android_sslib_stop_share();
	}

	public synchronized void  startSSlib(){
		startFwebLib(ctx);
	}


	/**
	 * Calls mLc directly with no catch, so calling it before startSSlib throws; the Wi-Fi lock is
	 * released after the library stop.
	 */
	public int stopSSlib(){
		int ret = mLc.android_sslib_stop();
		releaseWifiLock();
		return ret;
	}

	private static void releaseWifiLock() {
		if (wfLock != null && wfLock.isHeld()) {
			wfLock.release();
		}
	}

	public final SShareCore getLc() {
		return mLc;
	}

	public boolean isSpeakerOn() {
		// Build.VERSION.SDK is a string parsed to an int; at level 4 or below the routing for mode
		// 0 is compared with 2, and above it isSpeakerphoneOn is asked.
		return (Integer.parseInt(Build.VERSION.SDK) <= 4 && mAudioManager.getRouting(0) == 2) || (Integer.parseInt(Build.VERSION.SDK) > 4 && mAudioManager.isSpeakerphoneOn());
	}


	private synchronized void  startFwebLib(Context context){
		try {
			// Uses the context held by GlobalConfig rather than the argument; if directory
			// creation throws, the error is logged and startup continues with the previous
			// uaBasePath.
			String ctxPath= GlobalConfig.getInstance().getCtx().getFilesDir().getAbsolutePath();
			File file = new File(ctxPath+"/sshare/");
			file.mkdirs();
			uaBasePath = file.getAbsolutePath();

		} catch (Exception e) {
			try {
				Logger.e("startFwebLib, failed to create debug directory, you won't see debug information!" + e.getMessage());

			} catch (Exception e1) {
				Logger.e("Cannot start iptv_player", e1.getMessage());
				return;
			}
		}
		try {
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			// A new lock is created on every start and stored in the static field, after any
			// previous lock is released. It stays held after this method returns.
			releaseWifiLock();
			// The lock is taken in full Wi-Fi mode and stays held until stopSSlib or a later start
			// releases it.
			wfLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "iptv");
			wfLock.acquire();
			Log.v(TAG, "startFwebLib, set WiFi always connected!");
			Random random = new Random();
			// nextInt(5501) yields 0 to 5500, so the local port falls between 60000 and 65500
			// inclusive.
			int PORT = random.nextInt(5501) + 60000;
			// Creates the core with this object as its listener, so every callback above comes
			// back into this instance.
			mLc = SShareCoreFactory.instance().createSShareCore(this, uaBasePath, context, GlobalConfig.getInstance().getOpenId(), PORT, GlobalConfig.getInstance().getRandomCode(), GlobalConfig.getInstance().getCert(), GlobalConfig.getInstance().getKey());
			Logger.d("lib api init " +  GlobalConfig.getInstance().getOpenId()  + " port:" + PORT + " " + uaBasePath);
			return;
		} catch (Exception e) {
			// On failure the freshly taken lock is released and mLc keeps its previous value.
			releaseWifiLock();
			Logger.e("Cannot start iptv_player", e.getMessage());
			return;
		}
	}




	/**
	 * Synchronized pre-increment, so the first sequence number is 1 and concurrent replies never
	 * share a number.
	 */
	public synchronized long getMsgSeq() {
		msgSeq++;
		return msgSeq;
	}

	private long msgSeq = 0L;
	public static final String TAG = "BusinessManager";

	public void android_resume_from_background(long video_mode, long resolutionType) {
		// Forwards directly to the core, so startSSlib must have run first.
		mLc.android_resume_from_background(video_mode,resolutionType);
	}


}
