/*
 * Finds unbound Ethernet-capable PLC gateways on the local Wi-Fi subnet and polls the cloud for
 * PLC sub-devices, keeping each result set in a concurrent map keyed by model. Both searches are
 * loops driven by a main-looper handler: a start method posts a message, the handler runs the UDP
 * probe or the HTTP request, and every completion, success or failure, posts the same message
 * again after INTERVAL_TIME unless isStopScan is set. New results are announced with local
 * broadcasts, and callers then read copies through the getters. stopSearchUdpDevice ends both
 * loops, since it clears every pending handler message and the flag is shared.
 */
package com.xiaomi.smarthome.domain.poll;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.xiaomi.miio.MiioLocalAPI;
import com.xiaomi.miio.MiioLocalRpcResponse;
import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.frame.AsyncCallback;
import com.xiaomi.smarthome.frame.Error;
import com.xiaomi.smarthome.frame.JsonParser;
import com.xiaomi.smarthome.kuailian.QuickConnectManager;
import com.xiaomi.smarthome.library.common.threadpool.ThreadPoolManager;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.udp.PlcSubDeviceBean;
import com.xiaomi.smarthome.udp.PlcSubDeviceGroup;
import com.xiaomi.smarthome.udp.UdpGatewayBean;
import com.xiaomi.smarthome.udp.UdpGatewayGroup;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlcDeviceFinder {
    private static final String TAG = "PlcDeviceFinder";
    /**
     * Delay in milliseconds between the end of one probe or request and the start of the next.
     */
    private static final int INTERVAL_TIME = 2000;
    private static final int START_SEARCH_UDP = 1001;
    private static final int START_GET_PLC_SUB_DEVICES = 1002;
    /**
     * Beans whose find time is 120 000 ms or older are dropped when getUdpSearchDevices rebuilds
     * the map.
     */
    private static final long SCAN_EXPIRE_TIME = 120 * 1000;
    public static final String UDP_SCAN_SUCCESS = "UdpScanSuccess";
    public static final String PLC_SUB_SCAN_SUCCESS = "PlcSubDeviceScanSuccess";
    private static final String PLC_SUB_DEVICE_API = "/smarthome/product/app/plc/v1/getPlcSubDeviceBindList";
    private static PlcDeviceFinder sInstance;

    /**
     * Model to gateway group; within a group, beans are keyed by MAC, so a repeated probe reply
     * for one MAC replaces the earlier bean.
     */
    private final ConcurrentHashMap<String, UdpGatewayGroup> mUdpScanResults = new ConcurrentHashMap<>();
    /**
     * Model to sub-device group; fully rebuilt on every successful cloud response.
     */
    private final ConcurrentHashMap<String, PlcSubDeviceGroup> mPlcScanResults = new ConcurrentHashMap<>();
    private static final int SEARCH_TIME_OUT = 4000;
    private static final int RETRY_TIME = 4;
    /**
     * Handle of the most recent probe only, so stop cancels just that one.
     */
    private MiioLocalAPI.Cancelable udpDeviceCancelable = null;
    /**
     * Shared by both search loops: starting either clears it and stopping sets it, which decides
     * whether the next poll is scheduled.
     */
    private boolean isStopScan = false;
    /**
     * Runs on the main thread, so each scan or load step starts there even though the work itself
     * continues on other threads.
     */
    private final Handler mSearchHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case START_SEARCH_UDP:
                    onScanUdpDevice();
                    break;
                case START_GET_PLC_SUB_DEVICES:
                    loadPlcSubDevices();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lazily creates the single instance with double-checked locking on the class.
     */
    public static PlcDeviceFinder getInstance() {
        if (sInstance == null) {
            synchronized (PlcDeviceFinder.class) {
                if (sInstance == null) {
                    sInstance = new PlcDeviceFinder();
                }
            }
        }
        return sInstance;
    }

    /**
     * Each call posts another message, so calling it while a loop is already running starts a
     * second chain of probes.
     */
    public void startSearchUdpDevice() {
        isStopScan = false;
        mSearchHandler.sendEmptyMessage(START_SEARCH_UDP);
    }

    public void startSearchPlcSubDevices() {
        isStopScan = false;
        mSearchHandler.sendEmptyMessage(START_GET_PLC_SUB_DEVICES);
    }


    /**
     * Also ends the sub-device loop, because removeCallbacksAndMessages(null) drops every pending
     * message on the handler.
     */
    public void stopSearchUdpDevice() {
        isStopScan = true;
        if (udpDeviceCancelable != null) {
            udpDeviceCancelable.cancel();
        }
        mSearchHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 扫描UDP协议的PLC设备
     */
    private void onScanUdpDevice() {
        MiJiaLog.onlyLogcat(TAG, "start search udp");
        // The broadcast address lookup and the probe start run on an IO pool thread rather than
        // the main thread that dispatched this step.
        ThreadPoolManager.executeIoTask(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress address = getBroadcastAddress(QuickConnectManager.getQuickConnectProvider().getAppContext());
                    // Probe waits SEARCH_TIME_OUT ms and uses RETRY_TIME retries; the response
                    // code selects the branch below: -4 exception, -3 timeout, 0 a device reply.
                    udpDeviceCancelable = MiioLocalAPI.async_otc_info_probe(address, new MiioLocalRpcResponse() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                int code = jsonObject.getInt("code");
                                switch (code) {
                                    case -4:
                                        MiJiaLog.onlyLogcat(TAG, "otc_info_probe excepiton " + response);
                                        break;
                                    case -3:
                                        MiJiaLog.onlyLogcat(TAG, "otc_info_probe timeout");
                                        break;
                                    case 0:
                                        String model = jsonObject.getString("model");
                                        JSONObject ethObject = jsonObject.getJSONObject("eth");
                                        boolean ability = ethObject.getBoolean("ability");
                                        boolean bindStatus = jsonObject.getBoolean("bind_status");
                                        String did = jsonObject.getString("did");
                                        String stamp = jsonObject.getString("stamp");
                                        String remoteIp = jsonObject.getString("remote_ip");
                                        String sn = jsonObject.getString("sn");
                                        // A reply without "mac" is still accepted; only the lookup
                                        // failure is logged.
                                        String mac = "";
                                        try {
                                            mac = jsonObject.getString("mac");
                                        } catch (Exception exception) {
                                            MiJiaLog.onlyLogcat(TAG, "otc_info_probe mac null did: " + did);
                                        }
                                        UdpGatewayBean bean = new UdpGatewayBean(model, mac, ability, bindStatus, did, stamp, remoteIp);
                                        bean.setSn(sn);
                                        // Locked on the map so this insert cannot interleave with
                                        // the clear-and-rebuild in getUdpSearchDevices.
                                        synchronized (mUdpScanResults) {
                                            checkAndPutUdpBean(bean);
                                        }
                                        // The broadcast goes out for every successful reply, even
                                        // when checkAndPutUdpBean filtered the device out.
                                        Intent intent = new Intent();
                                        intent.setAction(UDP_SCAN_SUCCESS);
                                        LocalBroadcastManager.getInstance(QuickConnectManager.getQuickConnectProvider().getAppContext()).sendBroadcast(intent);
                                        MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, "otc_info_probe response success");
                                        break;
                                    default:
                                        MiJiaLog.onlyLogcat(TAG, "response else msg??");
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, "onResponse parse error : " + e.getMessage());
                            } finally {
                                // Runs whatever happened above, including parse errors, so one bad
                                // reply does not end the loop.
                                if (!isStopScan) {
                                    mSearchHandler.sendEmptyMessageDelayed(START_SEARCH_UDP, INTERVAL_TIME);
                                }
                            }
                        }
                    }, SEARCH_TIME_OUT, RETRY_TIME);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException before the probe starts still reschedules, so the loop keeps
                    // retrying.
                    if (!isStopScan) {
                        mSearchHandler.sendEmptyMessageDelayed(START_SEARCH_UDP, INTERVAL_TIME);
                    }
                }
            }
        });
    }

    /**
     * 过滤UDP设备中非PLC的设备，与已配网的设备
     *
     * @param bean {@link UdpGatewayBean}
     */
    private void checkAndPutUdpBean(UdpGatewayBean bean) {
        // Callers hold the mUdpScanResults lock; getUdpSearchDevices also reuses this method to
        // re-filter copied beans.
        final String deviceModel = bean.getModel();
        MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, "find device: " + bean);
        final boolean isPlcDevice = QuickConnectManager.getQuickConnectProvider().containsInModelList(deviceModel);
        // Keeps only devices that are not yet bound, whose model the provider lists, and that
        // report Ethernet type.
        if (bean.isBindStatus() || !isPlcDevice || !bean.isEthType()) {
            return;
        }
        if (mUdpScanResults.containsKey(bean.getModel())) {
            final UdpGatewayGroup group = mUdpScanResults.get(bean.getModel());
            final Map<String, UdpGatewayBean> beanMap = group.getUdpGatewayGroupMap();
            beanMap.put(bean.getMac(), bean);
            MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, "bean update " + bean.getRemoteIp());
        } else {
            final HashMap<String, UdpGatewayBean> beanMap = new HashMap<>();
            beanMap.put(bean.getMac(), bean);
            UdpGatewayGroup group = new UdpGatewayGroup(bean.getModel(), beanMap);
            mUdpScanResults.put(bean.getModel(), group);
            MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, "bean added " + bean.getRemoteIp());
        }
    }

    /**
     * 更新设备列表的一个设备，将其设置为已配网的设备，不需要重复显示
     *
     * @param targetBean 要配网成功的设备
     */
    public void setDeviceConnected(UdpGatewayBean targetBean) {
        // A null target is ignored.
        if (targetBean == null) {
            return;
        }

        // The matching bean stays in the map with bind status true; it is left out the next time
        // getUdpSearchDevices reruns the filter in checkAndPutUdpBean.
        final Iterator<Map.Entry<String, UdpGatewayGroup>> iterator = mUdpScanResults.entrySet().iterator();
        while (iterator.hasNext()) {
            final UdpGatewayGroup item = iterator.next().getValue();
            for (Map.Entry<String, UdpGatewayBean> bean : item.getUdpGatewayGroupMap().entrySet()) {
                final UdpGatewayBean gateway = bean.getValue();
                // Matching relies on UdpGatewayBean.equals, and every match in every group is
                // marked.
                if (gateway.equals(targetBean)) {
                    gateway.setBindStatus(true);
                }
            }
        }
    }

    /**
     * Rebuilds the live map from a copy, keeping only fresh beans, and returns the surviving
     * groups.
     */
    public List<UdpGatewayGroup> getUdpSearchDevices() {
        synchronized (mUdpScanResults) {
            final List<UdpGatewayGroup> gatewayGroups = new ArrayList<>();
            final long currentTime = System.currentTimeMillis();
            /**
             * 因为在循环的过程中设置发现时间条件，需要将原对象做备份，否则循环中会出现并发访问，导致ConcurrentHashMap的异常失败
             */
            Gson gson = new Gson();
            // The Gson round trip yields a separate HashMap, so the loop below can clear and
            // refill mUdpScanResults while it iterates the copy.
            final HashMap<String, UdpGatewayGroup> cloneUdpScanResults = gson.fromJson(
                    gson.toJson(mUdpScanResults),
                    new TypeToken<HashMap<String, UdpGatewayGroup>>() {
                    }.getType()
            );
            mUdpScanResults.clear();
            for (Map.Entry<String, UdpGatewayGroup> gatewayGroupEntry : cloneUdpScanResults.entrySet()) {
                final UdpGatewayGroup gatewayGroup = gatewayGroupEntry.getValue();
                final Map<String, UdpGatewayBean> beanMap = gatewayGroup.getUdpGatewayGroupMap();
                for (Map.Entry<String, UdpGatewayBean> bean : beanMap.entrySet()) {
                    final UdpGatewayBean gatewayBean = bean.getValue();
                    // Example: a bean found at t = 0 and read at t = 130 000 ms gives 130 000 ≥
                    // 120 000, so it is not put back.
                    if (currentTime - gatewayBean.getFindTime() < SCAN_EXPIRE_TIME) {
                        checkAndPutUdpBean(gatewayBean);
                    }
                }
            }
            // The returned list holds the live group objects from the rebuilt map, not copies.
            for (Map.Entry<String, UdpGatewayGroup> gatewayGroupEntry : mUdpScanResults.entrySet()) {
                gatewayGroups.add(gatewayGroupEntry.getValue());
            }
            return gatewayGroups;
        }
    }

    /**
     * 获取广播的地址
     */
    private InetAddress getBroadcastAddress(Context context) throws IOException {
        WifiManager wifi = (WifiManager)
                context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Returns null when no DHCP info is available; the caller passes that result straight to
        // the probe.
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp == null) {
            return null;
        }
        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // DhcpInfo stores the first octet in the lowest byte, so shifting by k * 8 yields the
        // octets in network order.
        for (int k = 0; k < 4; k++) {
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        }
        return InetAddress.getByAddress(quads);
    }

    /**
     * One poll of the cloud sub-device list; scheduling of the next poll happens in the callbacks.
     */
    private void loadPlcSubDevices() {
        requestPlcSubDevices(QuickConnectManager.getQuickConnectProvider().getAppContext(), new AsyncCallback<String, Error>() {
            @Override
            public void onSuccess(String response) {
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    final int code = jsonObject.getInt("code");
                    // Returning here still runs the finally block, so a non-zero code keeps the
                    // loop going.
                    if (code != 0) {
                        MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, "getPlcSubDeviceBindList code: " + code);
                        return;
                    }
                    final JSONArray deviceArray = jsonObject.getJSONArray("data");
                    synchronized (mPlcScanResults) {
                        // Cleared and refilled under the lock, so getPlcSubDeviceGroup never
                        // serializes a half-built map.
                        mPlcScanResults.clear();
                        for (int i = 0; i < deviceArray.length(); i++) {
                            final JSONObject deviceInfo = deviceArray.getJSONObject(i);
                            final String mac = deviceInfo.getString("mac");
                            final String did = deviceInfo.getString("did");
                            final String gwDid = deviceInfo.getString("gwDid");
                            final String sn = deviceInfo.getString("sn");
                            final int pdid = deviceInfo.getInt("pdid");
                            final String model = QuickConnectManager.getQuickConnectProvider().getModelByProductId(pdid);
                            // Entries whose product id maps to no model are skipped.
                            if (!TextUtils.isEmpty(model)) {
                                final PlcSubDeviceBean bean = new PlcSubDeviceBean(model, mac, did, gwDid, sn, pdid);
                                putSubDeviceBean(bean);
                            }
                        }
                        // The broadcast is sent only when at least one sub-device survived the
                        // model lookup.
                        if (mPlcScanResults.size() > 0) {
                            Intent intent = new Intent();
                            intent.setAction(PLC_SUB_SCAN_SUCCESS);
                            LocalBroadcastManager.getInstance(QuickConnectManager.getQuickConnectProvider().getAppContext()).sendBroadcast(intent);
                        }
                    }
                } catch (JSONException exception) {
                    exception.printStackTrace();
                } finally {
                    if (!isStopScan) {
                        mSearchHandler.sendEmptyMessageDelayed(START_GET_PLC_SUB_DEVICES, INTERVAL_TIME);
                    }
                }
            }

            @Override
            public void onFailure(Error error) {
                MiJiaLog.writeLogOnAll(LogType.KUAILIAN, TAG, error.toString());
                if (!isStopScan) {
                    mSearchHandler.sendEmptyMessageDelayed(START_GET_PLC_SUB_DEVICES, INTERVAL_TIME);
                }
            }
        });
    }


    /**
     * Groups by model; beans are appended to a list, so duplicates in one response are kept twice.
     */
    private void putSubDeviceBean(PlcSubDeviceBean bean) {
        if (mPlcScanResults.containsKey(bean.getModel())) {
            final PlcSubDeviceGroup group = mPlcScanResults.get(bean.getModel());
            if (group != null) {
                group.getSubDevices().add(bean);
            }
        } else {
            final PlcSubDeviceGroup group = new PlcSubDeviceGroup();
            group.setModel(bean.getModel());
            mPlcScanResults.put(group.getModel(), group);
            group.getSubDevices().add(bean);
        }
    }

    public void clearPlcSubDevices() {
        mPlcScanResults.clear();
    }

    /**
     * Serializes under the lock and deserializes outside it, so callers get independent copies;
     * HashMap iteration makes the group order unspecified.
     */
    public List<PlcSubDeviceGroup> getPlcSubDeviceGroup() {
        Gson gson = new Gson();
        String deviceResults;
        final List<PlcSubDeviceGroup> resultList = new ArrayList<>();
        synchronized (mPlcScanResults) {
            deviceResults = gson.toJson(mPlcScanResults);
        }
        final HashMap<String, PlcSubDeviceGroup> scanResults = gson.fromJson(
                deviceResults,
                new TypeToken<HashMap<String, PlcSubDeviceGroup>>() {
                }.getType()
        );
        for (Map.Entry<String, PlcSubDeviceGroup> resultEntry : scanResults.entrySet()) {
            resultList.add(resultEntry.getValue());
        }
        return resultList;
    }

    /**
     * POSTs {"uid": <long>} as the "data" query and adapts the NetCallback to the AsyncCallback,
     * turning a null result or error into an Error with code -9999.
     */
    public void requestPlcSubDevices(Context context, final AsyncCallback<String, Error> callback) {
        final List<KeyValuePair> queries = new ArrayList<>();
        final JSONObject params = new JSONObject();
        try {
            // Only JSONException is caught here; a uid that is not numeric throws from
            // Long.parseLong.
            params.put("uid", Long.parseLong(QuickConnectManager.getQuickConnectProvider().getUid()));
        } catch (JSONException exception) {
            // do nothing
        }
        queries.add(new KeyValuePair("data", params.toString()));
        new JsonParser<JSONObject>() {
            @Override
            public JSONObject parse(JSONObject jsonObject) throws JSONException {
                return jsonObject;
            }
        };
        NetRequest request = new NetRequest.Builder()
                .method("POST")
                .path(PLC_SUB_DEVICE_API)
                .addQueries(queries)
                .build();
        QuickConnectManager.getQuickConnectProvider().sendSmartHomeRequest(request, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult result) {
                if (callback != null) {
                    if (result != null) {
                        callback.onSuccess(result.mResponse);
                    } else {
                        callback.onFailure(new Error(-9999, "response is null"));
                    }
                }
            }

            @Override
            public void onFailure(NetError error) {
                // A null callback is allowed; results are then discarded.
                if (callback != null) {
                    if (error != null) {
                        callback.onFailure(new Error(error.getCode(), error.getDetail()));
                    } else {
                        callback.onFailure(new Error(-9999, "error is null"));
                    }
                }
            }

            // Cached results are ignored, so only live responses reach the callback.
            @Override
            public void onCache(NetResult result) {

            }
        });
    }
}
