/*
 * Keeps an in-memory set of action-group ids that the central gateway can run locally, and asks
 * the gateway to run them. getLocalActionGroupList sends a list request, and its asynchronous
 * reply goes to parseLocalAutomActionList, which replaces the whole set. The broadcast handlers
 * registered by subsceneAdd and subsceneDel then add or remove single ids. After a processed
 * non-empty id array, notifyMain passes the set to the callback given to setISceneCallback.
 * excuteLocalAutomAction forwards only ids already in the set, and the two requests record start
 * times that their reply handlers use to log elapsed time.
 */
package com.xiaomi.smarthome.localcontrol.common.manager;

import android.os.RemoteException;
import android.text.TextUtils;

import com.xiaomi.miot.centralclientsdk.CentralClient;
import com.xiaomi.miot.centralclientsdk.CentralClientPhone;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.common.CentralMqttManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocalSceneBlockManager {

    private static final String TAG = "Central-scene";
    /**
     * Start time in milliseconds of the last execute request. Zero means nothing is being timed;
     * parseExcuteSceneResponse logs the elapsed time and sets it back to zero.
     */
    private long TIME_START_EXCUTE_ACTION = 0;
    /**
     * Start time of the last list request, with the same zero rule. A reply parsed without a
     * preceding request logs no timing.
     */
    private long TIME_START_GETLOCALACTION = 0;
    private long mLastAutomListTime = 0;

    /**
     * Wrapped with Collections.synchronizedSet, so each single add, remove, contains or toString
     * call on it locks the set while the reply handlers, broadcast handlers and callers use it.
     */
    private Set<String> mLocalAutomActionList = Collections.synchronizedSet(new HashSet<String>());
    private ILCCallback mSceneListCallback;

    /**
     * Returns without sending anything when the central link is down. The reply arrives later
     * through the callback with a 5000 ms timeout, so the set is not updated yet when this method
     * returns.
     */
    public void getLocalActionGroupList() {

        if (!CentralMqttManager.getInstance().isCentralConnected()) {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "disconnect");
            return;
        }

        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "get list");
        // Stamped before the call so that parseLocalAutomActionList can log the round-trip time.
        TIME_START_GETLOCALACTION = System.currentTimeMillis();
        try {
            CentralClientPhone.callAPI("automation/getMijiaActionGroupList", "{}", new CentralClient.CallAPICallbacks() {
                @Override
                public void onReply(String s, Object o) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "scene onReply: " + s + "   " + o);
                    // Only the reply string is parsed; the second argument is just logged.
                    parseLocalAutomActionList(s);
                }
            }, null, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "exception");
        }
    }

    /**
     * Expects a JSON object whose "result" is an array of id strings. For
     * {"result":["a","","b","a"]} the set becomes {a, b}: the empty id is skipped and the
     * duplicate collapses. Text that is not JSON throws before the clear, so the previous set is
     * kept.
     */
    public void parseLocalAutomActionList(String s) {
        //{"id":xxxx，”result“：”["8ab5aaac-0eb4-43e2-a3b8-6e8a7b3abe1a","21a0a538-38fb-4745-a7e9-59d70b9e5237"]"}
        try {
            JSONObject jsonObject = new JSONObject(s);
            // Stamped only after the reply has parsed as JSON.
            mLastAutomListTime = System.currentTimeMillis();

            if (TIME_START_GETLOCALACTION > 0) {
                long timeUse = mLastAutomListTime - TIME_START_GETLOCALACTION;
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT:get list time = " + timeUse);
                TIME_START_GETLOCALACTION = 0;
            }

            // The set is cleared before reading, so ids the gateway no longer reports are dropped.
            // When "result" is missing or empty the set stays empty and notifyMain is not called.
            mLocalAutomActionList.clear();
            JSONArray jsonArray = jsonObject.optJSONArray("result");
            if (null != jsonArray && jsonArray.length() != 0) {
                for (int j = 0; j < jsonArray.length(); j++) {
                    String id = (String) jsonArray.get(j);
                    if (!TextUtils.isEmpty(id)) {
                        mLocalAutomActionList.add(id);
                    }
                }
                notifyMain();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the Set.toString form, such as "[a, b]", which is not a JSON array. Does nothing when
     * the set is empty or no listener is set. Exceptions thrown by onSuccess go to the caller.
     */
    public void notifyMain() throws Exception {
        if (mLocalAutomActionList.size() > 0 && mSceneListCallback != null) {
            mSceneListCallback.onSuccess(mLocalAutomActionList.toString());
        }
    }

    /**
     * Checks set membership first and the connection second. Either failure calls onFailure(-1,
     * "") when a callback is given, and nothing is sent. Any reply counts as success and its text
     * is passed to onSuccess unchanged.
     */
    public void excuteLocalAutomAction(final String id, final ILCCallback callback) {
        JSONObject param = new JSONObject();
        try {
            if (!mLocalAutomActionList.contains(id)) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "not in list . id = " + id);
                if (null != callback) {
                    callback.onFailure(-1, "");
                }
                return;
            }

            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "exc id = " + id);

            if (!CentralMqttManager.getInstance().isCentralConnected()) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "disconnect ");
                if (null != callback) {
                    callback.onFailure(-1, "");
                }
                return;
            }
            // Stamped only after both checks pass, so rejected calls do not start a timing.
            TIME_START_EXCUTE_ACTION = System.currentTimeMillis();

            // Request body becomes {"operation":"user.click","id":<id>}.
            param.put("operation", "user.click");
            param.put("id", id);

            try {
                CentralClientPhone.callAPI("automation/execMijiaActionGroup", param.toString(), new CentralClient.CallAPICallbacks() {
                    @Override
                    public void onReply(String s, Object o) {
                        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "本地场景执行成功: " + s + "   " + o);
                        try {
                            if (null != callback) {
                                callback.onSuccess(s);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        // Runs after the callback, so the logged time also includes the time spent
                        // in onSuccess.
                        parseExcuteSceneResponse();
                    }
                }, null, 5 * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                if (null != callback) {
                    callback.onFailure(-1, "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void parseExcuteSceneResponse() {
        if (TIME_START_EXCUTE_ACTION > 0) {
            long time = System.currentTimeMillis() - TIME_START_EXCUTE_ACTION;
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT:exc sce t = " + time);
            TIME_START_EXCUTE_ACTION = 0;
        }
    }

    /**
     * Reflects the last list reply plus any later add or delete broadcasts.
     */
    public boolean isAcitonLocalControled(String id) {
        return mLocalAutomActionList.contains(id);
    }

    /**
     * Calls notifyMain at once, so a listener set after the list has arrived still receives the
     * current ids.
     */
    public void setISceneCallback(ILCCallback listener) {
        this.mSceneListCallback = listener;
        try {
            notifyMain();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册监听
     * 同步场景添加
     */
    public void subsceneAdd() {
        try {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "sub scene add");
            // The handler acts only on this topic with a non-empty payload. It expects a JSON
            // object with an "ids" array and adds each non-empty id without clearing the set; ids
            // already present change nothing.
            CentralClientPhone.registerBroadcast("automation/mijiaActionGroupAdd", new CentralClient.BroadcastHandler() {
                @Override
                public void onBroadcast(String s, String s1, Object o) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "onBroadcast: " + s + "   " + s1 + "  " + o);
                    if (TextUtils.equals(s, "automation/mijiaActionGroupAdd") && !TextUtils.isEmpty(s1)) {
                        try {
                            //[8ab5aaac-0eb4-78e2-a3b8-6e8a7b3abe1a","9ea0a538-38fb-4745-a7e9-59d70b9e5237]
                            JSONObject object = new JSONObject(s1);
                            JSONArray jsonArray = object.optJSONArray("ids");
                            if (null != jsonArray && jsonArray.length() != 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    String id = (String) jsonArray.get(j);
                                    if (!TextUtils.isEmpty(id)) {
                                        mLocalAutomActionList.add(id);
                                    }
                                }
                                notifyMain();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 注册监听
     * 同步场景删除
     */
    public void subsceneDel() {
        try {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "sub scene del");
            // Mirrors the add handler but removes ids; ids not in the set are ignored. notifyMain
            // reports only a non-empty set, so a delete that empties the set notifies nobody.
            CentralClientPhone.registerBroadcast("automation/mijiaActionGroupDelete", new CentralClient.BroadcastHandler() {
                @Override
                public void onBroadcast(String s, String s1, Object o) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "onBroadcast: " + s + "   " + s1 + "  " + o);
                    if (TextUtils.equals(s, "automation/mijiaActionGroupDelete")) {
                        try {
                            //[8ab5aaac-0eb4-78e2-a3b8-6e8a7b3abe1a","9ea0a538-38fb-4745-a7e9-59d70b9e5237]
                            JSONObject object = new JSONObject(s1);
                            JSONArray jsonArray = object.optJSONArray("ids");
                            if (null != jsonArray && jsonArray.length() != 0) {
                                for (int j = 0; j < jsonArray.length(); j++) {
                                    String id = (String) jsonArray.get(j);
                                    if (!TextUtils.isEmpty(id)) {
                                        mLocalAutomActionList.remove(id);
                                    }
                                }
                                notifyMain();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
