/*
 * Keeps the set of device ids that the central gateway reports as both specV2Access and online,
 * and passes that set and the gateway's outbound network state to a registered ILCCallback and to
 * the app. getControlDeviceList asks the gateway for its device list. The reply goes to
 * parseLocalDeviceList, which rebuilds the shared set and, when the set is non-empty, calls
 * getOutNetState, whose reply reaches parseNetStatus. subDevListChange and subNetworkStatus
 * register gateway broadcasts that re-run getControlDeviceList past the throttle. Callback
 * payloads are JSON strings shaped {"type":"did"|"net","value":...}.
 */
package com.xiaomi.smarthome.localcontrol.common.manager;

import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.miot.centralclientsdk.CentralClient;
import com.xiaomi.miot.centralclientsdk.CentralClientPhone;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.localcontrol.ILCCallback;
import com.xiaomi.smarthome.localcontrol.common.CentralMqttManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalDeviceBlockManager {

    private static final String TAG = "Central-DevM";

    /**
     * Minimum gap in milliseconds between non-push list requests, enforced only while the outbound
     * network is reported available.
     */
    private static final int TIME_GET_LIST_MIN_INTERVAL = 30000;

    /**
     * Copy-on-write, so callers of getLocalControlDevices can iterate while a reply updates the
     * set.
     */
    private Set<String> mLocalControlDevices;
    /**
     * Set when a request is sent and reset to 0 after a reply is timed, so the round-trip time is
     * logged once per request.
     */
    private long TIME_START_GETDEVICE = 0;
    /**
     * Time of the last parsed reply, not of the last request, so the throttle counts from the
     * reply; starting at 0 means the first request is never throttled.
     */
    private long mLastDeviceListTime = 0;

    /**
     * Target for "did" and "net" updates; while null, parsed state is kept but not pushed
     * anywhere.
     */
    private ILCCallback mDeviceListCallback;

    public LocalDeviceBlockManager() {
        mLocalControlDevices = new CopyOnWriteArraySet<String>();
    }

    public Set<String> getLocalControlDevices() {
        return mLocalControlDevices;
    }

    public boolean isDeviceCanUseLocalControl(String did) {
        return mLocalControlDevices.contains(did);
    }

    /**
     * bpushMonitor true means the call comes from a gateway broadcast and skips the throttle;
     * isNetChanged travels through to parseNetStatus to decide whether to broadcast. Nothing is
     * sent while the gateway is disconnected.
     */
    public void getControlDeviceList(boolean bpushMonitor, final boolean isNetChanged) {
        MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "get device ");
        if (!CentralMqttManager.getInstance().isCentralConnected()) {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "disconnect ");
            return;
        }

        if (!bpushMonitor) {

            // Example: a non-push call 20000 ms after the last reply, with outbound network up, is
            // dropped; at 30001 ms it goes through; with outbound network down it always goes
            // through.
            if (CentralMqttManager.getInstance().getOutNetAailabled()
                    && (System.currentTimeMillis() - mLastDeviceListTime) <= TIME_GET_LIST_MIN_INTERVAL) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "dev last req < 30s ");
                return;
            }
        }

        // Recorded before sending so parseLocalDeviceList can log the elapsed time.
        TIME_START_GETDEVICE = System.currentTimeMillis();

        try {
            // Every reply is handed to parseLocalDeviceList; if callAPI throws, the exception is
            // only logged and the current set stays as it was.
            CentralClientPhone.callAPI("appMsg/getDevList", "{}", new CentralClient.CallAPICallbacks() {
                @Override
                public void onReply(String response, Object extra) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "onReply: " + response + "   " + extra);
                    parseLocalDeviceList(response, isNetChanged);

                }
            }, null, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "device exc");
        }

    }

    /**
     * synchronized so replies to overlapping push and polled requests rebuild the set one at a
     * time. The reply time is stored even when parsing fails, so a bad reply still counts toward
     * the throttle.
     */
    public synchronized void parseLocalDeviceList(String response, final boolean isNetChanged) {
        try {
            mLastDeviceListTime = System.currentTimeMillis();
            if (TIME_START_GETDEVICE > 0) {
                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT:time = " + (mLastDeviceListTime - TIME_START_GETDEVICE));
                TIME_START_GETDEVICE = 0;
            }
            // A reply that is not JSON or lacks "devList" leaves the set empty, and every device
            // then fails isDeviceCanUseLocalControl.
            Set<String> fresh = new HashSet<String>();
            JSONObject devList = null;
            try {
                devList = new JSONObject(response).optJSONObject("devList");
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (devList == null) {
                mLocalControlDevices.clear();
                return;
            }
            StringBuffer sb = new StringBuffer();
            int total = 0;
            // total counts every key, including entries whose value is not an object.
            for (Iterator iter = devList.keys(); iter.hasNext(); ) {
                total++;
                String did = (String) iter.next();

                JSONObject JO = devList.optJSONObject(did);

                if (JO != null) {

                    // optBoolean yields false for a missing field, so such a device is left out.
                    boolean localControl = JO.optBoolean("specV2Access");
                    boolean isOnline = JO.optBoolean("online");

                    if (localControl && isOnline) {
                        sb.append(did + ",");
                        fresh.add(did);
                    }
                }
            }
            // retainAll then addAll, instead of clear then addAll, keeps ids that appear in both
            // replies present throughout for concurrent readers. Example: old {a,b}, fresh {b,c}:
            // retainAll gives {b}, addAll gives {b,c}.
            mLocalControlDevices.retainAll(fresh);
            mLocalControlDevices.addAll(fresh);
            // An empty result sends nothing to the callback and skips the network query, so the
            // callback keeps the last non-empty list it was given.
            if (mLocalControlDevices.size() > 0) {
                if (mDeviceListCallback != null) {
                    // value is a comma-terminated list, e.g. "d1,d2,".
                    JSONObject outJB = new JSONObject()
                            .put("type", "did")
                            .put("value", sb.toString());
                    mDeviceListCallback.onSuccess(outJB.toString());
                }
                // An exception thrown by getOutNetState is caught by the outer catch and only
                // logged.
                getOutNetState(isNetChanged);
            }
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "GATEWAY_OUTPUT: allDevices count= " + total
                    + "  && can be controled count = " + mLocalControlDevices.size() + "  && control dids = " + sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replays the current list and network state right away, so a callback set after a reply still
     * receives them; nothing is replayed while the set is empty, and empty ids are skipped.
     */
    public void setIDeviceCallback(ILCCallback deviceListCallback) {
        mDeviceListCallback = deviceListCallback;
        try {
            if (mLocalControlDevices.size() > 0 && deviceListCallback != null) {
                StringBuffer sb = new StringBuffer();
                for (String did : mLocalControlDevices) {
                    if (!TextUtils.isEmpty(did)) {
                        sb.append(did + ",");
                    }
                }
                String jb = new JSONObject()
                        .put("type", "did")
                        .put("value", sb.toString()).toString();
                deviceListCallback.onSuccess(jb);
                String outNet = new JSONObject()
                        .put("type", "net")
                        .put("value", CentralMqttManager.getInstance().getOutNetAailabled()).toString();
                deviceListCallback.onSuccess(outNet);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getOutNetState(final boolean isNetChanged) throws Exception {
        // An unparseable reply is only logged and leaves the stored network state unchanged.
        CentralClientPhone.callAPI("appMsg/getNetworkStatus", "{}", new CentralClient.CallAPICallbacks() {
            @Override
            public void onReply(String response, Object extra) {

                MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "out " + "onReply: " + response + "   " + extra);
                try {
                    parseNetStatus(new JSONObject(response), isNetChanged);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, null, 5000);
    }

    /**
     * Acts only when the reply has "online"; a value that optBoolean cannot read as a boolean
     * counts as true.
     */
    public void parseNetStatus(JSONObject response, final boolean isNetChanged) {
        if (response != null && response.has("online")) {
            final boolean online = response.optBoolean("online", true);
            CentralMqttManager.getInstance().setOutNetAailabled(online);

            try {
                if (mDeviceListCallback != null) {
                    JSONObject outJB = new JSONObject()
                            .put("type", "net")
                            .put("value", online);
                    mDeviceListCallback.onSuccess(outJB.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A reply with online true from a routine query sends no broadcast; setPackage limits
            // delivery to this app's package.
            if (!online || isNetChanged) {
                Intent intent = new Intent("com.xiaomi.smarthome.localcontrol");
                intent.setPackage(CentralMqttManager.getInstance().getContext().getPackageName());
                intent.putExtra("isNetChanged", isNetChanged);
                intent.putExtra("online", online);
                CentralMqttManager.getInstance().getContext().sendBroadcast(intent);
            }
        }
    }

    public void subDevListChange() {

        try {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "sub devicelist");
            // A list change re-fetches with push set, so the throttle is skipped, and without the
            // net-changed flag.
            CentralClientPhone.registerBroadcast("appMsg/devListChange", new CentralClient.BroadcastHandler() {
                @Override
                public void onBroadcast(String event, String msg, Object extra) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "onBroadcast: " + event + "   " + msg + "  " + extra);
                    if (TextUtils.equals(event, "appMsg/devListChange")) {
                        getControlDeviceList(true, false);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void subNetworkStatus() {

        try {
            MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "sub net work");
            // A network change re-fetches with both flags set, so the resulting status is
            // broadcast, but only if the device set is non-empty, because that is the only case in
            // which the status is queried.
            CentralClientPhone.registerBroadcast("appMsg/networkStatusChange", new CentralClient.BroadcastHandler() {
                @Override
                public void onBroadcast(String event, String message, Object extra) {
                    MiJiaLog.writeLogOnAll(LogType.LOCAL_CONTROL, TAG, "onBroadcast: " + event + "   " + message + "  " + extra);
                    if (TextUtils.equals(event, "appMsg/networkStatusChange")) {
                        getControlDeviceList(true, true);
                    }
                }
            }, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
