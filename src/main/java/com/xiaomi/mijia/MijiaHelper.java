/*
 * Connects the signed-in Xiaomi account to the smart-home SDK and wraps the SDK calls used for a
 * bound laptop. checkServiceToken fetches the "mijia" service token, builds the token info, stores
 * it in the account layer and then reports the login to the SDK. It waits on account futures, so
 * it blocks its caller. The device list can be fetched synchronously and matched against the bound
 * device info. Status reads and actions are built as MIoT spec JSON keyed by did, siid, and piid
 * or aiid, and the static infoLocal keeps the token info from the last successful sign-in.
 */
package com.xiaomi.mijia;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.smarthome.core.SmartCallBack;
import com.smarthome.core.SmartHomeSDK;
import com.smarthome.core.network.SmartTokenInfo;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager;
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.youpin.login.entity.account.LoginMiAccount;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MijiaHelper {
    private static final String TAG = "MiJia_MijiaHelper";
    private static final String MIJIA_SID = "mijia";
    /**
     * Replaced on each successful checkServiceToken and left unchanged when a call fails.
     */
    private static SmartTokenInfo infoLocal;

    /**
     * Loads the account's "mijia" service token and logs the SDK in with it. Returns the token
     * info handed to the SDK; every failure step logs and returns null.
     */
    public static SmartTokenInfo checkServiceToken(Context context, boolean skipSetup) {
        GLog.d(TAG, "checkServiceToken start");
        // Passing skipSetup as true skips account setup; the token refresh path passes true.
        if (!skipSetup) {
            XiaomiAccountManager.setup(MiApp.getAppContext(), true);
        }
        Account account = XiaomiAccountManager.get(context).getXiaomiAccount();
        if (account == null) {
            GLog.d(TAG, "account is null");
            return null;
        }
        // The user name is copied from account data only when the config has none yet.
        if (TextUtils.isEmpty(ApplicationConfig.getInstance().getUserName())) {
            String userName = XiaomiAccountManager.get(context).getUserData(account, "acc_user_name");
            ApplicationConfig.getInstance().setUserName(userName);
        }
        ServiceTokenResult result = XiaomiAccountManager.get(context).getServiceToken(account, MIJIA_SID, null).get();
        if (result == null) {
            GLog.d(TAG, "result is null");
            return null;
        }

        // A peeked result is invalidated and fetched once more, and whatever the second fetch
        // returns is used, peeked or not.
        if (result.peeked) {
            XiaomiAccountManager.get(context).invalidateServiceToken(result);
            result = XiaomiAccountManager.get(context).getServiceToken(account, MIJIA_SID, null).get();
            if (result == null) {
                GLog.d(TAG, "result is null");
                return null;
            }
        }

        if (result.errorCode != ServiceTokenResult.ErrorCode.ERROR_NONE) {
            GLog.d(TAG, "result.errorCode = " + result.errorCode);
            return null;
        }

        // Both secret parts must be present; if either is empty, the login ends with null.
        if (TextUtils.isEmpty(result.security) || TextUtils.isEmpty(result.serviceToken)) {
            GLog.e(TAG, "getServiceToken failed, security or serviceToken is null");
            return null;
        }

        Pair<Long, Boolean> serverTimePair = SmartHomeSDK.INSTANCE.getServerTimeSync();
        // The pair's second value says whether the server time was obtained; without it nothing is
        // stored and the method returns null.
        if (serverTimePair.second) {
            String userId = XiaomiAccountManager.get(context).getUserData(account, "encrypted_user_id");
            String security = result.security;
            String serviceToken = result.serviceToken;
            long  serverTime = serverTimePair.first;

            GLog.d(TAG, "getServiceToken success");
            infoLocal = new SmartTokenInfo();
            infoLocal.setSid(MIJIA_SID);
            infoLocal.setCUserId(userId);
            infoLocal.setSsecurity(security);
            infoLocal.setServiceToken(serviceToken);
            // getServerTimeSync gives the server clock's offset, which is the time difference.
            infoLocal.setTimeDiff(serverTime);
            infoLocal.setMiId(result.userId);

            // Steps run in this order: reset the account holder, store and save the token, mark
            // the RC4 API uninitialized, and only then tell the SDK about the login, so the
            // account layer already holds the new token when the SDK hears of it.
            MiJiaAccountManager.getInstance().setMiAccount(new LoginMiAccount());
            // The sid passed on is the one the result carries, not MIJIA_SID.
            AccountDepApi.getInstance().setMiServiceToken(
                    result.sid, serviceToken, userId, security, infoLocal.getDomain(), infoLocal.getTimeDiff());
            AccountDepApi.getInstance().saveAccount();
            SmartHomeRc4Api.getInstance().setInitialized(false);
            SmartHomeSDK.INSTANCE.onLoginSuccess(infoLocal);
            return infoLocal;
        }
        return null;
    }

    /**
     * Blocks until refreshDeviceList calls back, with no timeout. Returns the devices on success,
     * and an empty list on failure, on a null result or on interruption.
     */
    public static ArrayList<Device> syncGetUserDeviceList() {
        final CountDownLatch latch = new CountDownLatch(1);
        final ArrayList<Device> list = new ArrayList<>();
        SmartHomeSDK.INSTANCE.getSmartManger().refreshDeviceList(new SmartCallBack<ArrayList<Device>>() {
            @Override
            public void onFailure(int code, String reason) {
                GLog.e(TAG, " onfail " + code);
                latch.countDown();
            }

            @Override
            public void onSuccess(ArrayList<Device> result) {
                if (result != null) {
                    GLog.i(TAG, "refreshDeviceList size=" + result.size());
                    // The latch countdown makes these writes visible to the waiting caller once
                    // await returns.
                    list.clear();
                    list.addAll(result);
                }
                latch.countDown();
            }
        });
        try {
            latch.await();
        } catch (InterruptedException e) {
            GLog.e(TAG, "syncGetUserDeviceList failed, e=" + e);
        }
        return list;
    }

    /**
     * Looks for entries that have boundInfo's did. A match only counts when boundInfo.sn is
     * non-empty; then the device's ssid and name are copied into boundInfo and its online flag is
     * returned. For example, did "A" with sn set and an offline device "A" in the list fills both
     * fields and returns false. With sn empty, the method returns false and changes nothing.
     */
    public static boolean isMatchLaptopDevice(DeviceBoundInfo boundInfo, ArrayList<Device> list) {
        if (boundInfo == null || list == null || list.isEmpty()) {
            return false;
        }

        for (Device device : list) {
            if (device == null || !TextUtils.equals(boundInfo.did, device.did)) {
                continue;
            }

            if (!TextUtils.isEmpty(boundInfo.sn)) {
                boundInfo.pcSsid = device.ssid;
                boundInfo.boundPcName = device.name;
                return device.isOnline;
            }
        }
        return false;
    }

    /**
     * Reads LAPTOP property 1 (status) for one device. An empty did fails at once.
     */
    public static void queryLaptopStatus(String did, NetCallback<NetResult, NetError> callback) {
        // The failure carries NetError code -1 and is raised before any request is built.
        if (TextUtils.isEmpty(did)) {
            callback.onFailure(new NetError(-1, "empty did"));
            return;
        }
        // A single entry {did, siid 2, piid 1} is sent to getSpecProp as a one-element array.
        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_DID, did);
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_SIID, IMIoTSpec.Service.LAPTOP.value());
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_PIID, IMIoTSpec.PROPERTY_LAPTOP_STATUS);
            array.put(obj);
            SmartHomeSDK.INSTANCE.getSmartManger().getSpecProp(MiApp.getAppContext(), array, callback);
        } catch (JSONException e) {
            GLog.e(TAG, "queryLaptopStatus failed, e=" + e);
        }
    }

    /**
     * Batches four reads into one request: laptop status, battery level, charging state and CPU
     * temperature. An empty did fails at once.
     */
    public static void asyncGetLaptopStatus(String did, NetCallback<NetResult, NetError> callback) {
        if (TextUtils.isEmpty(did)) {
            callback.onFailure(new NetError(-1, "empty did"));
            return;
        }
        // Entries in order, as (siid, piid): (2,1) status, (4,1) battery level, (4,2) charging
        // state, (3,1) CPU temperature, all sent in one getSpecProp call.
        JSONArray array = new JSONArray();
        try {
            JSONObject obj = new JSONObject();
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_DID, did);
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_SIID, IMIoTSpec.Service.LAPTOP.value());
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_PIID, IMIoTSpec.PROPERTY_LAPTOP_STATUS);
            array.put(obj);

            obj = new JSONObject();
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_DID, did);
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_SIID, IMIoTSpec.Service.BATTERY.value());
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_PIID, IMIoTSpec.PROPERTY_BATTERY_LEVEL);
            array.put(obj);

            obj = new JSONObject();
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_DID, did);
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_SIID, IMIoTSpec.Service.BATTERY.value());
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_PIID, IMIoTSpec.PROPERTY_CHARGING_STATE);
            array.put(obj);

            obj = new JSONObject();
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_DID, did);
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_SIID, IMIoTSpec.Service.CPU_MANAGEMENT.value());
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_PIID, IMIoTSpec.PROPERTY_CPU_TEMPERATURE);
            array.put(obj);

            SmartHomeSDK.INSTANCE.getSmartManger().getSpecProp(MiApp.getAppContext(), array, callback);
        } catch (JSONException e) {
            GLog.e(TAG, "asyncGetLaptopStatus failed, e=" + e);
        }
    }

    /**
     * action is sent as the aiid on the LAPTOP service, for example ACTION_LAPTOP_TURN_ON = 1. An
     * empty did fails at once.
     */
    public static void asyncSendAction(String did, int action, NetCallback<NetResult, NetError> callback) {
        // Fails synchronously with NetError code -1.
        if (TextUtils.isEmpty(did)) {
            callback.onFailure(new NetError(-1, "empty did"));
            return;
        }
        try {
            // Sent through actionSpec as a single object, not an array; action 3 gives {did, siid
            // 2, aiid 3}, the sleep-mode action.
            JSONObject obj = new JSONObject();
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_DID, did);
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_SIID, IMIoTSpec.Service.LAPTOP.value());
            obj.put(IMIoTSpec.MIOT_SPEC_PARAM_AIID, action);
            SmartHomeSDK.INSTANCE.getSmartManger().actionSpec(MiApp.getAppContext(), obj, callback);
        } catch (JSONException e) {
            GLog.e(TAG, "asyncSendAction failed, e=" + e);
        }
    }
}
