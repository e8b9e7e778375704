/*
 * Keeps one shared session for local control through a central hub connection. initClient stores
 * the context, uid and home id, builds the block managers and calls start, which runs
 * CentralClientPhone with callbacks. When the SDK asks for a certificate, doRequest posts the
 * SDK's data to the cloud get_device_cert path and hands the returned result object back through
 * replyCertificateRequest. Once connected, onConnectSuccess has the device and scene managers
 * fetch their lists and subscribe to changes. Public queries and commands mostly check isConnected
 * first and then hand off to the matching block manager. destroy clears the flags and managers,
 * may notify the common callback, and queues CentralClientPhone.stop on a pool thread only while
 * hasDestoryed is false.
 */
package com.xiaomi.smarthome.localcontrol.common;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.miot.centralclientsdk.CentralClientPhone;
import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api;
import com.xiaomi.smarthome.library.common.threadpool.ThreadPoolManager;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.common.manager.LocalDeviceBlockManager;
import com.xiaomi.smarthome.localcontrol.common.manager.LocalGetPropBlockManager;
import com.xiaomi.smarthome.localcontrol.common.manager.LocalRpcBlockManager;
import com.xiaomi.smarthome.localcontrol.common.manager.LocalSceneBlockManager;
import com.xiaomi.smarthome.localcontrol.common.util.NetUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class CentralMqttManager {

    private static final String TAG = "Central-M";
    /**
     * volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly built instance.
     */
    private static volatile CentralMqttManager sInstance;
    /**
     * Set true by onCentralConnected and false by onCentralDisconnected or destroy; it gates the
     * queries and commands below.
     */
    private boolean isConnected = false;
    private LocalDeviceBlockManager mDeviceBlockManager;
    private LocalSceneBlockManager mSceneBlockManager;
    private LocalRpcBlockManager mRpcBlockManager;
    private Context mContext;
    private String mUid;
    private String mHomeId;
    /**
     * Read and written under the class lock in initClient and isCentralInited; a repeated
     * initClient answers success without starting the SDK again until destroy clears this.
     */
    private volatile boolean isInited = false;
    /**
     * Keeps destroy from queuing CentralClientPhone.stop twice; initClient and onCentralConnected
     * clear it so a later destroy stops the SDK again.
     */
    private boolean hasDestoryed = false;
    private LocalGetPropBlockManager mGetPropBlockManager;
    private ILCCallback mCommonCallback;
    //手机和小爱音箱角色
    public static final String DEVICE_TYPE_PHONE = "app";
    public static final String DEVICE_TYPE_SPEAKER = "speaker";
    /**
     * Defaults to the phone role; setDeviceType can switch it to the speaker value.
     */
    private String mDeviceType = DEVICE_TYPE_PHONE;

    //是否检测控制设备的限制
    private boolean isCheckControledCondition = true;
    //是否有外网连接
    private boolean mOutNetAvailabled = true;

    //关键日志标识
    public static final String OUTPUTTAG = "GATEWAY_OUTPUT:";

    private IStatReport mStatReport;
    /**
     * Reset to 0 by destroy; no other use of it appears in this class.
     */
    private AtomicInteger mSessionId = new AtomicInteger(0);

    private CentralMqttManager() {
    }

    /**
     * Double-checked locking: the lock is taken only on the first calls, while the instance is
     * still null.
     */
    public static CentralMqttManager getInstance() {
        if (sInstance == null) {
            synchronized (CentralMqttManager.class) {
                if (sInstance == null) {
                    sInstance = new CentralMqttManager();
                }
            }
        }
        return sInstance;
    }

    public void setDeviceType(String type) {
        this.mDeviceType = type;
    }

    public String getDeviceType() {
        return this.mDeviceType;
    }

    public void setCheckControledCondition(boolean checkControledCondition) {
        this.isCheckControledCondition = checkControledCondition;
    }

    public boolean getCheckControledCondition() {
        return this.isCheckControledCondition;
    }

    /**
     * True only when the outside network is flagged unavailable, Wi-Fi is connected and the
     * central is connected, e.g. false, true, true gives true.
     */
    public boolean isNeedRenderDeviceInfo() {
        return !CentralMqttManager.getInstance().getOutNetAailabled()
                && NetUtil.isWifiConnected(mContext) && isCentralConnected();
    }

    /**
     * Returns null when no device manager exists, i.e. before initClient or after destroy.
     */
    public Set<String> getLocalControlDevices() {
        LocalDeviceBlockManager deviceBlockManager = mDeviceBlockManager;
        if (null != deviceBlockManager) {
            return deviceBlockManager.getLocalControlDevices();
        }
        return null;
    }

    public void setOutNetAailabled(boolean outNetAvailabled) {
        this.mOutNetAvailabled = outNetAvailabled;
    }

    public boolean getOutNetAailabled() {
        return this.mOutNetAvailabled;
    }


    /**
     * Lazy getters create a new, empty manager when the field is null, so calls made after destroy
     * still have a manager to hand off to instead of failing.
     */
    private LocalDeviceBlockManager getDeviceBlockManager() {
        if (null == mDeviceBlockManager) {
            mDeviceBlockManager = new LocalDeviceBlockManager();
        }
        return mDeviceBlockManager;
    }

    private LocalSceneBlockManager getSceneBlockManager() {
        if (null == mSceneBlockManager) {
            mSceneBlockManager = new LocalSceneBlockManager();
        }
        return mSceneBlockManager;
    }

    private LocalRpcBlockManager getRpcBlockManager() {
        if (null == mRpcBlockManager) {
            mRpcBlockManager = new LocalRpcBlockManager();
        }
        return mRpcBlockManager;
    }

    private LocalGetPropBlockManager getPropBlockManager() {
        if (null == mGetPropBlockManager) {
            mGetPropBlockManager = new LocalGetPropBlockManager();
        }
        return mGetPropBlockManager;
    }

    public void setStatReport(IStatReport iStatReport) {
        this.mStatReport = iStatReport;
    }

    public IStatReport getStatReport() {
        return mStatReport;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * Context, uid and home id are overwritten on every call, but a repeat call only answers
     * onSuccess and the running SDK keeps the values it was started with. The steps run in order:
     * set isInited, record the start time, reset hasDestoryed, build managers and answer the
     * callback, then start the SDK.
     */
    public synchronized void initClient(Context context, String uid, String homeId, final ILCCallback callback) {
        mContext = context;
        mUid = uid;
        mHomeId = homeId;
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "init: homeId = " + homeId);
        if (isInited) {
            if (null != callback) {
                try {
                    Log.d(TAG, "init: reponse");
                    callback.onSuccess("");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        isInited = true;
        // Start time used by the certificate callback and onConnectSuccess to log elapsed time; 0
        // means no measurement is pending.
        TIME_INIT_START = System.currentTimeMillis();
        hasDestoryed = false;
        initOthers(callback);
        start();

    }


    /**
     * Central 连接开始时间
     */
    private long TIME_INIT_START = 0;
    /**
     * Set when the SDK asks for a certificate; doRequest's success path uses it to log how long
     * the cloud request took.
     */
    private long TIME_CERT_START = 0;

    /**
     * The app files directory is passed as the SDK's storage path. Any exception thrown by start
     * is printed and swallowed, so isConnected stays false and no callback fires.
     */
    public void start() {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "start");
        try {
            CentralClientPhone.start(mContext, mUid, mHomeId,
                    mContext.getFilesDir().getAbsolutePath(), new CentralClientPhone.Callbacks() {
                        @Override
                        public void onCertificateRequest(String oriData) {
                            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                    TAG, "onCertificateRequest");
                            TIME_CERT_START = System.currentTimeMillis();
                            // Guarded because disconnect and onConnectSuccess reset the start time
                            // to 0; e.g. init at 1000 ms and a certificate request at 1250 ms logs
                            // 250.
                            if (TIME_INIT_START > 0) {
                                long costTime = TIME_CERT_START - TIME_INIT_START;
                                if (costTime > 0)
                                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                            TAG, OUTPUTTAG + "init - cert = " + costTime);
                            }

                            // The SDK's request data is forwarded unchanged; the reply goes back
                            // to the SDK asynchronously from doRequest's success callback.
                            doRequest(oriData);
                        }

                        @Override
                        public void onCentralConnected(String centralVersion) {
                            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                    TAG, "onCentralConnected");
                            isConnected = true;
                            // Cleared so a destroy after this reconnect queues
                            // CentralClientPhone.stop again.
                            hasDestoryed = false;
                            onConnectSuccess();
                        }

                        @Override
                        public void onCentralDisconnected() {
                            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                    TAG, "onCentralDisconnected");
                            isConnected = false;
                            // Clearing the start time keeps certificate requests on a later
                            // reconnect from logging an interval measured from the original init.
                            TIME_INIT_START = 0;
                        }

                        @Override
                        public void onSDKLog(int i, String s) {
                            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                    "Central-Native", s);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the stored home id and tells the SDK directly, without re-init or restart; it runs
     * whether or not the central is connected, and the log records which.
     */
    public void changeHome(String homeId){
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "changeHome:"+isConnected);
        this.mHomeId = homeId;
        CentralClientPhone.changeHomeId(homeId);
    }

    /**
     * Success is reported as soon as the managers exist, before the SDK connects, so it means init
     * was accepted, not that the central is reachable.
     */
    private void initOthers(ILCCallback callback) {
        initBlockManager();
        if (null != callback) {
            try {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                        TAG, "init other: reponse");
                callback.onSuccess("");
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each init replaces the device, scene and rpc managers with new instances; the property
     * manager is not built here and comes from getPropBlockManager on first use.
     */
    private void initBlockManager() {
        mDeviceBlockManager = new LocalDeviceBlockManager();
        mSceneBlockManager = new LocalSceneBlockManager();
        mRpcBlockManager = new LocalRpcBlockManager();
        mSceneBlockManager = new LocalSceneBlockManager();
    }

    public synchronized boolean isCentralInited() {
        return isInited;
    }

    public boolean isCentralConnected() {
        return isConnected;
    }


    /**
     * excuteGetDeviceList returns silently when not connected, so the log line records whether
     * this refresh did anything.
     */
    public void checkRefreshDevicesList() {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "devicelist: con = " + isConnected);
        excuteGetDeviceList();
    }

    /**
     * Checks run in this order: not connected gives false; the check flag being off gives true for
     * any id; no device manager gives false; otherwise the manager decides.
     */
    public boolean isDeviceCanUseLocalControl(String devId) {
        if (!isCentralConnected()) {
            return false;
        }

        if (!isCheckControledCondition) {
            return true;
        }
        LocalDeviceBlockManager deviceBlockManager = mDeviceBlockManager;
        if (null == deviceBlockManager) {
            return false;
        }
        return deviceBlockManager.isDeviceCanUseLocalControl(devId);
    }

    /**
     * Same as isDeviceCanUseLocalControl except that the check flag is ignored, so a connected
     * session always asks the device manager.
     */
    public boolean isDeviceInControlList(String devId) {
        if (!isCentralConnected()) {
            return false;
        }
        LocalDeviceBlockManager deviceBlockManager = mDeviceBlockManager;
        if (null == deviceBlockManager) {
            return false;
        }
        return deviceBlockManager.isDeviceCanUseLocalControl(devId);
    }

    public boolean isAcitonLocalControled(String actionId) {
        if (!isCentralConnected()) {
            return false;
        }
        LocalSceneBlockManager sceneBlockManager = mSceneBlockManager;
        if (null == sceneBlockManager) {
            return false;
        }
        return sceneBlockManager.isAcitonLocalControled(actionId);
    }

    /**
     * Logs the init-to-connect time once, then starts the device manager's list fetch with (true,
     * false) and its list and network subscriptions, and the scene manager's action group fetch
     * with its add and delete subscriptions. Managers nulled by destroy are skipped.
     */
    private void onConnectSuccess() {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "connected " + System.currentTimeMillis());
        long now = System.currentTimeMillis();
        if (TIME_INIT_START > 0) {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                    TAG, OUTPUTTAG + "init -- connect time = " + (now - TIME_INIT_START));
            TIME_INIT_START = 0;
        }
        if (null != mDeviceBlockManager) {
            mDeviceBlockManager.getControlDeviceList(true,false);
            mDeviceBlockManager.subDevListChange();
            mDeviceBlockManager.subNetworkStatus();
        }

        if (null != mSceneBlockManager) {
            mSceneBlockManager.getLocalActionGroupList();
            mSceneBlockManager.subsceneAdd();
            mSceneBlockManager.subsceneDel();
        }
    }


    /**
     * A manual refresh fetches the device list with (false, false), unlike the (true, false) used
     * right after connecting, and reloads the scene action groups.
     */
    public void excuteGetDeviceList() {
        if (!isCentralConnected()) {
            return;
        }
        if (null != mDeviceBlockManager) {
            mDeviceBlockManager.getControlDeviceList(false,false);
        }
        if (null != mSceneBlockManager) {
            mSceneBlockManager.getLocalActionGroupList();
        }
    }

    /**
     * Fails fast through notifyRemoteFailed when disconnected; otherwise getRpcBlockManager
     * supplies a manager, creating one if destroy cleared it.
     */
    public void controlDevice(JSONObject object, int id, final String event, final ILCCallback iCallback, int rpcSource) {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "controlDevice: " + rpcSource + " " + event + " " + id
                        + " " + isConnected);
        if (!isCentralConnected()) {
            notifyRemoteFailed(iCallback, "central not connected");
            return;
        }

        getRpcBlockManager().controlDevice(object, id, event, iCallback, rpcSource);
    }

    /**
     * Reports failure code -10002 with the given message; a RemoteException thrown by the callback
     * is printed and not passed on.
     */
    private void notifyRemoteFailed(ILCCallback iCallback, String s) {
        if (null != iCallback) {
            try {
                iCallback.onFailure(-10002, s);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * No connection check is made here; the scene manager receives the request whatever the
     * connection state.
     */
    public void excuteLocalAutomAction(final String scene_action_id, final ILCCallback iCallback) {
        getSceneBlockManager().excuteLocalAutomAction(scene_action_id, iCallback);
    }

    public void getDeviceProperty(String did, int type, int id, ILCCallback iCallback) {
        getPropBlockManager().getDeviceProperty(did, type, id, iCallback);
    }


    /**
     * With needDestoryCallBack false, the common callback gets the destroy key and is then
     * dropped; with true it is kept and not notified. The stop runs on a pool thread so the caller
     * does not wait for the SDK.
     */
    public void destroy(boolean needDestoryCallBack) {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                TAG, "destroy: " + needDestoryCallBack);
        isConnected = false;
        isInited = false;
        mDeviceBlockManager = null;
        mSceneBlockManager = null;
        mRpcBlockManager = null;
        mGetPropBlockManager = null;
        mSessionId.set(0);
        if (!needDestoryCallBack) {
            if (null != mCommonCallback) {
                try {
                    mCommonCallback.onSuccess(KEY_COMMON_RESPONSE_DESTROY);
                    // The callback is dropped only if onSuccess returns normally; if it throws,
                    // the reference stays set.
                    mCommonCallback = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (!hasDestoryed) {
            hasDestoryed = true;
            // hasDestoryed was set just above, so a second destroy before a reconnect or init
            // queues no second stop.
            ThreadPoolManager.executeTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        CentralClientPhone.stop();
                    } catch (Exception e) {
                        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                TAG, "destroy:ex: " + e);
                    }
                }
            });
        }
    }

    /**
     * Ignored when no device manager exists, so it only takes effect after initClient has built
     * the managers.
     */
    public void setIDeviceCallback(final ILCCallback iCallback) {
        if (null != mDeviceBlockManager) {
            mDeviceBlockManager.setIDeviceCallback(iCallback);
        }
    }

    /**
     * Like setIDeviceCallback, this has no effect before initClient or after destroy.
     */
    public void setISceneCallback(final ILCCallback iCallback) {
        if (null != mSceneBlockManager) {
            mSceneBlockManager.setISceneCallback(iCallback);
        }
    }

    /**
     * The value sent through the common callback when destroy runs with needDestoryCallBack false.
     */
    private static final String KEY_COMMON_RESPONSE_DESTROY = "destory";

    public void setCommonCallback(ILCCallback callback) {
        this.mCommonCallback = callback;
    }

    /**
     * Values for the rpcSource argument of controlDevice, which logs it and passes it to the rpc
     * manager.
     */
    public static final int RPC_SOURCE_PROCESS_MAIN = 1;
    public static final int RPC_SOURCE_PROCESS_WIDGET = 2;
    public static final int RPC_SOURCE_PROCESS_PLUGIN = 3;

    /**
     * Posts the SDK's data as the "data" query parameter through SmartHomeRc4Api. A network
     * failure destroys the whole session with the common callback notified, so the SDK is stopped
     * rather than left waiting.
     */
    private void doRequest(String data) {
        Log.d(TAG, "doRequest: " + data);
        List<KeyValuePair> queries = new ArrayList<>();
        queries.add(new KeyValuePair("data", data));
        NetRequest request =
                new NetRequest.Builder().method("POST")
                        .path("/v2/home/get_device_cert")
                        .addQueries(queries)

                        .build();


        SmartHomeRc4Api.getInstance().sendRequest(request, new NetCallback<NetResult, NetError>() {
            @Override
            public void onFailure(NetError e) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                        TAG, "onFailure  " + (null != e ? (e.getCode() + "  " + e.getDetail() + "  " + e.getmExtraMsg()) : ""));
                destroy(false);
            }

            @Override
            public void onSuccess(NetResult result) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                        TAG, "success");
                try {
                    if (null != result) {
                        JSONObject resObj = new JSONObject(result.mResponse);
                        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                TAG, "doRequest reponse :" + resObj.toString());
                        // A reply is sent only for code 0 and a non-empty result; if "result" is
                        // missing, toString on the null object throws, the catch below logs it and
                        // no reply is sent.
                        int code = resObj.optInt("code");
                        String data = resObj.optJSONObject("result").toString();
                        if (code == 0 && !TextUtils.isEmpty(data)) {
                            if (TIME_CERT_START > 0) {
                                long costTime = System.currentTimeMillis() - TIME_CERT_START;
                                if (costTime > 0)
                                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                                            TAG, OUTPUTTAG + "request time = " + costTime);
                            }
                            // Hands the cloud's result object back to the SDK as a string, which
                            // lets its connection attempt continue.
                            CentralClientPhone.replyCertificateRequest(
                                    data
                            );
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL,
                            TAG, "error:" + e);
                }
            }

            // Cached results are ignored; only a live response can answer the certificate request.
            @Override
            public void onCache(NetResult result) {

            }
        }
        );
    }


}
