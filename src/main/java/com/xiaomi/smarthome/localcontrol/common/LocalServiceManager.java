/*
 * Server side of ILocalControl, the binder object the bound service hands back to
 * LocalControlCore. Each method logs a short tag and forwards to the CentralMqttManager singleton
 * in this process, so state lives there rather than here. The only added logic is in
 * controlDevice, which parses the JSON string from the binder before forwarding it.
 */
package com.xiaomi.smarthome.localcontrol.common;

import android.os.RemoteException;

import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.ILocalControl;

import org.json.JSONObject;

public class LocalServiceManager extends ILocalControl.Stub {

	private static final String TAG = "Central-SM";

	/**
	 * Passes the app context together with the ids; LocalControlCore registers its push callbacks
	 * only after this reports success.
	 */
	@Override
	public void init(String uid, String homeId, ILCCallback callback)
			throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "init");
		CentralMqttManager.getInstance().initClient(
				MiJiaEnvironment.getAppContext(),
                uid, homeId, callback);
	}

	@Override
	public void refreshDeviceList() throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "device");
		CentralMqttManager.getInstance().checkRefreshDevicesList();
	}

	@Override
	public void refreshSceneList() throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene");
		CentralMqttManager.getInstance().checkRefreshDevicesList();
	}

	/**
	 * The callback given here is the one LocalControlCore uses to receive pushes of device ids and
	 * of the net flag.
	 */
	@Override
	public void setIDeviceCallback(ILCCallback callback)
			throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "setIDeviceCallback");
		CentralMqttManager.getInstance().setIDeviceCallback(callback);
	}

	@Override
	public void setISceneCallback(ILCCallback callback)
			throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "setISceneCallback");
		CentralMqttManager.getInstance().setISceneCallback(callback);
	}

    @Override
    public void setCommonCallback(ILCCallback callback) throws RemoteException {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "setCommonCallback");
        CentralMqttManager.getInstance().setCommonCallback(callback);
    }

    @Override
	public boolean isDeviceInControlList(String did) throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "dev in");
		return CentralMqttManager.getInstance().isDeviceInControlList(did);
	}

	@Override
	public boolean isAcitonLocalControled(String sceneId)
			throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene in");
		return CentralMqttManager.getInstance().isAcitonLocalControled(sceneId);
	}

	/**
	 * Any exception, from parsing or from the forwarded call, is logged and turned into onFailure
	 * with -105 and the exception text; nothing is reported when callback is null.
	 */
	@Override
	public void controlDevice(String dataParams, int type, String did,
			int source, ILCCallback callback) throws RemoteException {
		try {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "controlDevice: " + System.currentTimeMillis());
            JSONObject conertAction = new JSONObject(dataParams);
            CentralMqttManager.getInstance().controlDevice(conertAction, type, did, callback, source);
        } catch (Exception e) {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "controlDevice: " + e);
            if (callback != null) {
                callback.onFailure(-105, "data is error:" + e);
            }
        }
	}

    @Override
    public void excuteLocalAutomAction(String sceneId, ILCCallback callback) throws RemoteException {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene exc: " + System.currentTimeMillis());
        CentralMqttManager.getInstance().excuteLocalAutomAction(sceneId,callback);
    }

    /**
     * source is accepted for the interface but is not passed on.
     */
    @Override
	public void getDeviceProperty(String did, int siid, int piid, int source,
			ILCCallback callback) throws RemoteException {
		MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "get prop");
		CentralMqttManager.getInstance().getDeviceProperty(did, siid, piid,
				callback);
	}

    /**
     * Called only when LocalControlCore.destroy is asked to destroy the service; true is passed
     * through to CentralMqttManager.destroy.
     */
    @Override
    public void destroy() throws RemoteException {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "destroy");
        CentralMqttManager.getInstance().destroy(true);
    }

    @Override
    public void changeHome(String homeId) {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "changeHome:"+homeId);
        CentralMqttManager.getInstance().changeHome(homeId);
    }
}
