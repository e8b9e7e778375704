/*
 * Routes local-control requests either straight to CentralMqttManager, when the app runs in the
 * isolated process, or otherwise through a bound ILocalControl service. init stores the uid and
 * home id and binds. When the service connects, initCentral passes it the ids and, on success,
 * registers three callbacks: one fills the device-id set, one fills the scene-id list, and one
 * watches for a destroy signal. Outgoing requests run through RemoteTask, which calls the binder
 * at once if present, or binds and defers the call until the local "service_connected" broadcast.
 * Unbinding or disconnecting clears the binder and calls reset, which empties the cached ids and
 * sets the outside-network flag back to true.
 */
package com.xiaomi.smarthome.localcontrol.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.xiaomi.smarthome.frame.process.ProcessUtil;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.ILocalControl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalControlCore {
	private final static String TAG = "Central-Core";
	private final static String LOCAL_CONTROL_SERVICE = "com.xiaomi.smarthome.localcontrol.common.ILocalControlService";
	private final static String MIHOME_SERVICE_CONNECTED = "service_connected";
	/**
	 * mCommonCallback compares incoming payloads against this exact string; a match tears down the
	 * binding.
	 */
	private final static String KEY_COMMON_RESPONSE_DESTROY = "destory";

	private ILocalControl mLocalControlService;
	private static volatile LocalControlCore sInstance;
	/**
	 * Filled only by mDeviceListCallback and emptied by reset; the set drops duplicate ids from
	 * repeated pushes.
	 */
	private Set<String> mLocalControlDids = new CopyOnWriteArraySet<String>();
	/**
	 * Filled only by mSceneListCallback; a list, so ids pushed twice are stored twice, which
	 * contains() ignores.
	 */
	private List<String> mLocalControlSceneIds = new CopyOnWriteArrayList<String>();

	/**
	 * Defaults to true and is set back to true on every reset, so without a connected service the
	 * app treats the outside network as usable.
	 */
	public volatile boolean isOutNetEnabled = true;
	/**
	 * Set to true by init before the bind has even succeeded, and cleared by reset.
	 */
	private volatile boolean isCentralInited = false;// central  service have been inited ,and service have been bound.
	//---for init
	private String mHomeId = "";
	private String mUid = "";
	public void setHomeId(String homeId){
		mHomeId = homeId;
	}
	//---

	public boolean isCentralInited() {
		return isCentralInited;
	}

	public boolean isServiceConnected() {
		// Both must hold: init was called and the binder arrived, so a bound-but-not-yet-connected
		// state still reports false.
		return isCentralInited && mLocalControlService != null;
	}

	/**
	 * Double-checked locking; the volatile field makes the second null check see a fully built
	 * instance.
	 */
	public static LocalControlCore getInstance() {
		if (sInstance == null) {
			synchronized (LocalControlCore.class) {
				if (sInstance == null) {
					sInstance = new LocalControlCore();
				}
			}
		}
		return sInstance;
	}

	public static interface OutInfoConvertCallback {
		public static final int TYPE_ACTION_IN = 1;
		public static final int TYPE_ACTION_OUT = 2;

		/**
		 * type is TYPE_ACTION_IN or TYPE_ACTION_OUT; the result tells callers whether conversion
		 * worked and carries the converted params.
		 */
		public OutConvertInfo convertAction(JSONObject did, JSONObject actions,
				int type);
	}

	public static class OutConvertInfo {
		private boolean isConvertSuccuss = true;
		private JSONObject conertParams;

		public void setConvertSuccuss(boolean isConvertSuccuss) {
			this.isConvertSuccuss = isConvertSuccuss;
		}

		public void setConertParams(JSONObject conertParams) {
			this.conertParams = conertParams;
		}

		public boolean isConvertSuccuss() {
			return isConvertSuccuss;
		}

		public JSONObject getConertParams() {
			return conertParams;
		}

		@Override
		public String toString() {
			return "isConvertSuccuss = " + isConvertSuccuss
					+ ", conertParams = " + conertParams;
		}
	}

	private LocalControlCore() {

	}

	/**
	 * Stores the ids before binding so that initCentral, run from onServiceConnected, can find
	 * them.
	 */
	public void init(String uid, String homeId,
			OutInfoConvertCallback convertCallback) {
		this.isCentralInited = true;
		this.mUid = uid;
		this.mHomeId = homeId;
		mOutInfoConvertCallback = convertCallback;
		bindService();
	}

	private OutInfoConvertCallback mOutInfoConvertCallback;

	public OutInfoConvertCallback getOutFuncConvertCallback() {
		return mOutInfoConvertCallback;
	}

	/**
	 * Called from onServiceConnected, where the binder is already set, so the task normally runs
	 * at once rather than waiting for the broadcast.
	 */
	public void initCentral() {
		RemoteTask task = new RemoteTask() {

			@Override
			public void run() throws Exception {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "init ");
				// Skips remote init entirely when either id is empty; no callbacks are registered
				// in that case.
				if (mLocalControlService != null && !TextUtils.isEmpty(mUid)
						&& !TextUtils.isEmpty(mHomeId)) {
					mLocalControlService.init(mUid, mHomeId,
							new ILCCallback.Stub() {

								@Override
								public void onSuccess(String data)
										throws RemoteException {
									MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
											TAG, "init suc: ");
									// The three push callbacks are registered only after the
									// remote side reports init success; a failed init leaves the
									// caches empty.
									if (mLocalControlService != null) {
										mLocalControlService
												.setIDeviceCallback(mDeviceListCallback);
										mLocalControlService
												.setISceneCallback(mSceneListCallback);
										mLocalControlService
												.setCommonCallback(mCommonCallback);
									}
								}

								@Override
								public void onFailure(int type,
										String errorMessage)
										throws RemoteException {
									MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
											TAG, "init fail: ");
								}
							});
				}
			}

			@Override
			public void onBindFailed() {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "init bind fail: ");
				// destroy(false) skips the remote destroy and only unbinds and resets.
				destroy(false);
			}
		};
		task.start();
	}

	/**
	 * Receives pushes from the service as JSON strings, e.g. {"type":"did","value":"a, b,,c"} adds
	 * a, b and c, while {"type":"net","value":false} turns the outside-network flag off.
	 */
	private ILCCallback mDeviceListCallback = new ILCCallback.Stub() {

		@Override
		public void onSuccess(String dataStr) throws RemoteException {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "dev suc: " + dataStr);
			if (!TextUtils.isEmpty(dataStr)) {
				try {
					JSONObject jsonObj = new JSONObject(dataStr);
					String type = jsonObj.optString("type");
					if (TextUtils.equals(type, "did")) {
						String values = jsonObj.optString("value");
						// Each piece is trimmed and empty pieces from doubled or trailing commas
						// are skipped; ids are only added here, never removed.
						String[] dids = values.split(",");
						for (int i = 0; i < dids.length; i++) {
							dids[i] = dids[i].trim();
							if (!TextUtils.isEmpty(dids[i])) {
								mLocalControlDids.add(dids[i]);
							}
						}
					} else if (TextUtils.equals(type, "net")) {
						// optBoolean yields false when the value is missing or not a boolean, so a
						// malformed net push disables the outside network.
						isOutNetEnabled = jsonObj.optBoolean("value");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		@Override
		public void onFailure(int type, String errorMessage)
				throws RemoteException {

		}
	};

	/**
	 * Parses a plain bracketed list without JSON: "[s1, s2]" loses its brackets, is split on
	 * commas and trimmed into s1 and s2; any quote characters stay part of the id.
	 */
	private ILCCallback mSceneListCallback = new ILCCallback.Stub() {

		@Override
		public void onSuccess(String dataStr) throws RemoteException {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene suc: " + dataStr);
			if (!TextUtils.isEmpty(dataStr)) {
				dataStr = dataStr.replace("[", "");
				dataStr = dataStr.replace("]", "");
				String[] ids = dataStr.split(",");

				for (int i = 0; i < ids.length; i++) {
					ids[i] = ids[i].trim();
					if (!TextUtils.isEmpty(ids[i])) {
						mLocalControlSceneIds.add(ids[i]);
					}
				}
			}
		}

		@Override
		public void onFailure(int type, String errorMessage)
				throws RemoteException {

		}
	};

	/**
	 * Only listens for the destroy keyword; any other payload is just logged.
	 */
	private ILCCallback mCommonCallback = new ILCCallback.Stub() {

		@Override
		public void onSuccess(String dataStr) throws RemoteException {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "common suc: " + dataStr);
			// Local teardown only: unbinds and resets without asking the remote side to destroy.
			if (TextUtils.equals(KEY_COMMON_RESPONSE_DESTROY, dataStr)) {
				destroy(false);
			}
		}

		@Override
		public void onFailure(int type, String errorMessage)
				throws RemoteException {

		}
	};

	public void refreshDeviceList() {
		RemoteTask task = new RemoteTask() {

			@Override
			public void run() throws Exception {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "refresh dev");
				if (mLocalControlService != null) {
					mLocalControlService.refreshDeviceList();
				} else {
					MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "dev: service is null");
				}
			}

			@Override
			public void onBindFailed() {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "dev bind fail");
				destroy(false);
			}
		};
		task.start();
	}

	public void refreshSceneList() {
		RemoteTask task = new RemoteTask() {

			@Override
			public void run() throws Exception {
				if (mLocalControlService != null) {
					mLocalControlService.refreshSceneList();
				} else {
					MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "sce: service is null");
				}
			}

			@Override
			public void onBindFailed() {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "sce onBindFailed: ");
				destroy(false);
			}
		};
		task.start();

	}

	/**
	 * check the device is in the local control list
	 *
	 * @param did
	 *            the device did
	 * @return true or false
	 */
	public boolean isDeviceInControlList(String did) {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "dev: did= "
				+ did + " & " + isOutNetEnabled + "  & " + isCentralInited);
		// In the isolated process the answer comes from CentralMqttManager directly, skipping both
		// the connection check and the cached set.
		if (ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			return CentralMqttManager.getInstance().isDeviceInControlList(did);
		}
		if(!isServiceConnected()){
			return false;
		}

		// Answers from the set filled by pushes, so it stays false until the first device push
		// after connecting.
		return mLocalControlDids.contains(did);
	}

	/**
	 * check the action is in the local control list
	 *
	 * @param sceneId
	 *            the scene id
	 * @return true or false
	 */
	public boolean isAcitonLocalControled(String sceneId) {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene: id = "
				+ sceneId + " & " + isOutNetEnabled + "  && " + isCentralInited);
		if (ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			return CentralMqttManager.getInstance()
					.isAcitonLocalControled(sceneId);
		}
		if(!isServiceConnected()){
			return false;
		}
		return mLocalControlSceneIds.contains(sceneId);
	}

	/**
	 * control the action by local way
	 *
	 * @param dataParams
	 *            the params of control action
	 * @param callback
	 *            the result callback
	 */
	public void controlDevice(final String dataParams, final int type,
			final String did, final int source, final ILCCallback callback) {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "controlDevice: " + did
				+ "  source=" + source);
		// An unparsable dataParams is reported through notifyFailed rather than thrown.
		if (ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			try {
				JSONObject conertAction = new JSONObject(dataParams);
				// The final argument here is the literal 2, not the caller's source.
				CentralMqttManager.getInstance().controlDevice(conertAction,
						type,
						did, callback,
						2);
			} catch (JSONException e) {
				notifyFailed(callback);
				e.printStackTrace();
			}
		} else {
			// If the binder is missing at run time or binding fails, the callback still receives a
			// failure, so callers always get an answer in these cases.
			RemoteTask task = new RemoteTask() {

				@Override
				public void run() throws Exception {
					if (mLocalControlService != null) {
						mLocalControlService.controlDevice(dataParams, type,
								did, source, callback);
					} else {
						notifyFailed(callback);
					}
				}

				@Override
				public void onBindFailed() {
					notifyFailed(callback);
				}
			};
			task.start();
		}
	}

	/**
	 * excute localAutom
	 *
	 * @param sceneId
	 * @param callback
	 */

	public void excuteLocalAutomAction(final String sceneId, final ILCCallback callback) {
		if (ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			CentralMqttManager.getInstance().excuteLocalAutomAction(sceneId, callback);
		} else {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene exc: " + sceneId);
			RemoteTask task = new RemoteTask() {

				@Override
				public void run() throws Exception {
					if (mLocalControlService != null) {
						mLocalControlService.excuteLocalAutomAction(sceneId, callback);
					} else {
						notifyFailed(callback);
					}
				}


				@Override
				public void onBindFailed() {
					notifyFailed(callback);
				}
			};
			task.start();
		}
	}

	/**
	 * get device siid or piid status
	 *
	 * @param did
	 *            the device did
	 * @param siid
	 *            the device siid
	 * @param piid
	 *            the device piid
	 * @param callback
	 *            the result callback
	 */
	public void getDeviceProperty(final String did, final int siid,
			final int piid, final int source, final ILCCallback callback) {
		if (ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			CentralMqttManager.getInstance().getDeviceProperty(did, siid, piid,
					callback);
		} else {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "get prop: " + did
					+ "  &&sid=" + siid + "  &&pid=" + piid + "  "
					+ isOutNetEnabled + "  && " + isCentralInited);
			RemoteTask task = new RemoteTask() {

				@Override
				public void run() throws Exception {
					if (mLocalControlService != null) {
						mLocalControlService.getDeviceProperty(did, siid, piid,
								source, callback);
					} else {
						notifyFailed(callback);
					}
				}

				@Override
				public void onBindFailed() {
					notifyFailed(callback);
				}
			};
			task.start();
		}
	}

	/**
	 * Outside the isolated process, returns true only when the service is connected, the outside
	 * network is off and the device is in the pushed list; e.g. with isOutNetEnabled true it is
	 * false for every device.
	 */
	public boolean isGetPropFromLocal(String did) {
		if (ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			if (CentralMqttManager.getInstance().isNeedRenderDeviceInfo()
					&& CentralMqttManager.getInstance().isDeviceCanUseLocalControl(did)) {
				return true;
			}
			return false;
		}
		if(!isServiceConnected()){
			return false;
		}
		if (isOutNetEnabled || !isDeviceInControlList(did)) {
			return false;
		}
		return true;
	}

	/**
	 * Outside the isolated process with no connected service this reports true regardless of the
	 * field, matching the reset default.
	 */
	public boolean isOutNetEnabled() {
		if (!ProcessUtil.isIsolateProcess(MiJiaEnvironment.getAppContext())) {
			if(!isServiceConnected()){
				return true;
			}
		}
		return isOutNetEnabled;
	}

	/**
	 * mHomeId is updated before the remote call so a later initCentral uses the new home even if
	 * this call fails; a failed bind is only logged.
	 */
	public void changeHomeId(final String homeId){
		mHomeId = homeId;
		RemoteTask task = new RemoteTask() {
			@Override
			public void run() throws Exception {
				if (mLocalControlService != null) {
					mLocalControlService.changeHome(homeId);
				} else {
					MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "changeHomeId service is null");
				}
			}

			@Override
			public void onBindFailed() {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "changeHomeId onBindFailed");
			}
		};
		task.start();
	}

	/**
	 * release the mqtt service,and reset the data
	 *
	 */
	public void destroy(boolean destroyService) {
		// With destroyService false, or no binder, no remote destroy is sent; the code only
		// unbinds locally and resets.
		if (mLocalControlService != null && destroyService) {
			RemoteTask task = new RemoteTask() {
				@Override
				public void run() throws Exception {
					mLocalControlService.destroy();
					unbindService();
				}

				@Override
				public void onBindFailed() {
					unbindService();
				}
			};
			task.start();
		} else {
			unbindService();
		}
	}

	private static final int FAILED_CODE = -10000;
	private static final String FAILED_INFO = "failed";

	/**
	 * Reports FAILED_CODE with FAILED_INFO; an exception thrown by the callback is logged and
	 * swallowed so it never reaches the caller.
	 */
	private void notifyFailed(final ILCCallback callback) {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "controlDeviceByLocal: notifyFailed");
		if (callback != null) {
			try {
				callback.onFailure(FAILED_CODE, FAILED_INFO);
			} catch (Exception e) {
				MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "controlDeviceByLocal: ex " + e);
			}
		}
	}

	private boolean mBound = false;

	private long BIND_START_TIME = 0;

	private void bindService() {
		BIND_START_TIME = System.currentTimeMillis();
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "bind: " + BIND_START_TIME);
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(MiJiaEnvironment.getAppContext()
				.getPackageName(), LOCAL_CONTROL_SERVICE));
		// bindService returns false when the service component cannot be bound; RemoteTask reads
		// mBound right after this to decide on onBindFailed.
		mBound = MiJiaEnvironment.getAppContext().bindService(intent,
				mConnection, Context.BIND_AUTO_CREATE);
	}

	private void unbindService() {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "unbind: ");
		// Unbinding only happens when a bind is recorded, but reset below runs either way, so the
		// caches are always cleared.
		if (mBound) {
			MiJiaEnvironment.getAppContext().unbindService(mConnection);
			mLocalControlService = null;
			mBound = false;
		}
		reset();
	}

	/**
	 * The connection object is shared by bind and unbind, so both must use this same instance.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "service con:time="
					+ (System.currentTimeMillis() - BIND_START_TIME));
			// The binder must be set before initCentral and the broadcast, since both the init
			// task and the deferred tasks read it.
			mLocalControlService = ILocalControl.Stub.asInterface(service);
			initCentral();
			// tell everyone i am here!!!
			Intent intent = new Intent(MIHOME_SERVICE_CONNECTED);
			// Wakes every RemoteTask receiver waiting on a bind that began while the binder was
			// still null.
			LocalBroadcastManager.getInstance(MiJiaEnvironment.getAppContext())
					.sendBroadcast(intent);
		}

		public void onServiceDisconnected(ComponentName className) {
			MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "service discon: ");
			mLocalControlService = null;
			mBound = false;
			// reset would clear the init flag, so it is saved here and restored afterwards.
			boolean inited = isCentralInited;
			reset();
			// A dropped connection is not a teardown; the flag is kept so a reconnect is served.
			isCentralInited = inited;
		}
	};

	/**
	 * Clears the cached ids and the init flag and restores the outside-network default; it does
	 * not touch the binder or mBound.
	 */
	private void reset() {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "reset");
		isCentralInited = false;
		isOutNetEnabled = true;
		mLocalControlDids.clear();
		mLocalControlSceneIds.clear();
	}

	/**
	 * Wraps one remote call; subclasses give the call in run and the reaction to a bind that could
	 * not even start in onBindFailed.
	 */
	private abstract class RemoteTask {

		public void start() {
			if (mLocalControlService != null) {
				// Runs under the class lock, the same lock getInstance uses, so remote calls from
				// this class never overlap; exceptions from run are only logged.
				synchronized (LocalControlCore.class) {
					try {
						run();
					} catch (Exception e) {
						MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "remote ex: " + e.getMessage());
					}
				}
			} else {
				// Binds only if no bind is pending, so repeated calls while connecting share one
				// bind.
				if (!mBound) {
					bindService();
				}
				// If the bind was started but the connection never arrives, the task never runs
				// and onBindFailed is not called.
				if (!mBound) {
					// service not found
					MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "service not found???");
					onBindFailed();
				} else {
					IntentFilter filter = new IntentFilter(
							MIHOME_SERVICE_CONNECTED);
					// Each waiting task registers its own receiver, so several tasks queued during
					// one bind all run on the same broadcast.
					BroadcastReceiver receiver = new BroadcastReceiver() {

						@Override
						public void onReceive(Context context, Intent intent) {
							// Unregistering first makes the receiver fire only once, even if the
							// service reconnects later.
							LocalBroadcastManager.getInstance(
									MiJiaEnvironment.getAppContext())
									.unregisterReceiver(this);
							synchronized (LocalControlCore.class) {
								try {
									run();
								} catch (Exception e) {
									MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "remote ex: " + e.getMessage());
								}
							}
						}
					};
					LocalBroadcastManager.getInstance(
							MiJiaEnvironment.getAppContext()).registerReceiver(
							receiver, filter);
				}
			}
		}

		public abstract void run() throws Exception;

		public abstract void onBindFailed();
	}

	/**
	 * Returns the live concurrent set itself, so callers see later pushes and resets, and any
	 * change they make alters the cache.
	 */
	public Set<String> getLocalControlDevices() {
		return mLocalControlDids;
	}
}
