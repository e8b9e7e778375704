/*
 * Wraps the app's backend REST endpoints, each built with OkHttpHelper against MiApp.getBaseUrl().
 * The sync methods block the caller, and most return a Pair of HTTP status and the parsed data
 * payload, with a null payload when the status is not 200. The async methods either fire and
 * forget or hand the outcome to a callback. Token state is shared between calls: the SSO call sets
 * isNeedRefreshToken after a 401, and getLatestCookieValue consumes that flag while it builds the
 * Cookie header and stores latestServiceToken and the user id.
 */
package com.xiaomi.remotecontrol.http;

import android.accounts.Account;

import androidx.core.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.melrino.mipad.data.entity.ClientConfig;
import com.melrino.mipad.data.entity.DeviceStatus;
import com.melrino.mipad.data.entity.PrivacyAgreementLog;
import com.melrino.mipad.data.entity.Versions;
import com.melrino.mipad.data.entity.WakeupResponse;
import com.melrino.mipad.okgo.bean.DeviceBean;
import com.melrino.mipad.okgo.bean.DeviceCodeBean;
import com.melrino.mipad.okgo.bean.OauthBean;
import com.melrino.mipad.okgo.bean.PrivacyVersionBean;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.xiaomi.accountsdk.account.XMPassportSettings;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.passport.servicetoken.ServiceTokenResult;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.GsonUtil;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Response;

public class MiAccountApi {

    private static final String TAG = "MiAccountApi";

    /**
     * Set after a 401 from the SSO endpoint and cleared by getLatestCookieValue once the token has
     * been refreshed.
     */
    public static boolean isNeedRefreshToken = false;

    /**
     * Token from the most recent getLatestCookieValue call; null until that method has run.
     */
    public static String latestServiceToken;

    /**
     * Fetches the privacy version. hasError turns any status other than 200 into a Pair with a
     * null payload, and on 200 the data field is cast out of the parsed envelope.
     */
    public static Pair<Integer, PrivacyVersionBean> syncGetPrivacyVersion() {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/privacyversion/")
                .get()
                .sync();

        if (hasError(retPair.first)) {
            return new Pair<Integer, PrivacyVersionBean>(retPair.first, null);
        }

        // The anonymous TypeToken subclass keeps the generic argument so Gson builds data as a
        // PrivacyVersionBean. The raw ResponseBean variable then needs the cast.
        ResponseBean response = GsonUtil.toJavaObject(retPair.second, new TypeToken<ResponseBean<PrivacyVersionBean>>() {
        });
        return new Pair<Integer, PrivacyVersionBean>(retPair.first, (PrivacyVersionBean) response.data);
    }

    /**
     * Sends the log object as the request body. On 200 it returns the data parsed from the
     * response, not the object that was passed in.
     */
    public static Pair<Integer, PrivacyAgreementLog> syncPostPrivacyAgreementLog(PrivacyAgreementLog log) {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/privacyagreementlog/")
                .addPostParam(log)
                .post(true)
                .sync();

        if (retPair.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(retPair.second, new TypeToken<ResponseBean<PrivacyAgreementLog>>() {
            });
            return new Pair<Integer, PrivacyAgreementLog>(retPair.first, (PrivacyAgreementLog) response.data);
        } else {
            return new Pair<Integer, PrivacyAgreementLog>(retPair.first, null);
        }
    }

    public static Pair<Integer, Versions> syncGetVersions() {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/versions/?type=0")
                .get()
                .sync();

        if (retPair.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(retPair.second, new TypeToken<ResponseBean<Versions>>() {
            });
            return new Pair<Integer, Versions>(retPair.first, (Versions) response.data);
        } else {
            return new Pair<Integer, Versions>(retPair.first, null);
        }
    }


    /**
     * i counts retries. On a 401 with i below 2, the refresh flag is set and the request is
     * rebuilt, which also rebuilds the cookie. Starting from 0, three 401 responses in a row
     * produce three requests and end with (401, null).
     */
    public static Pair<Integer, OauthBean> syncGetSSOCallback(int i) {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/ssooauth/pad")
                .addParam("deviceid", ApplicationConfig.getInstance().getDeviceUniqueId())
                .addHeader("Cookie", getLatestCookieValue())
                .get()
                .sync();

        if (retPair.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(retPair.second, new TypeToken<ResponseBean<OauthBean>>() {
            });
            return new Pair<Integer, OauthBean>(retPair.first, (OauthBean) response.data);
        } else if (retPair.first == 401 && i < 2) {
            isNeedRefreshToken = true;
            return syncGetSSOCallback(i + 1);
        } else {
            return new Pair<Integer, OauthBean>(retPair.first, null);
        }
    }

    public static Pair<Integer, List<DeviceBean>> syncGetDeviceBound() {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/device/binded")
                .get()
                .sync();
     
        // Logs the full status and body, before any check of the status.
        GLog.d(TAG, "syncGetDeviceBound* result: " + retPair.first + ", " + retPair.second);

        if (retPair.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(retPair.second, new TypeToken<ResponseBean<List<DeviceBean>>>() {
            });
            return new Pair<>(retPair.first, (List<DeviceBean>) response.data);
        } else {
            return new Pair<>(retPair.first, null);
        }
    }


    /**
     * autounbind is appended as the text true or false. Success needs HTTP 200 and an envelope
     * state code of either 200 or 0; any other status returns false without parsing the body.
     */
    public static boolean syncPostDeviceBind(boolean isAutoUnbind) {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/device/bind?autounbind=" + isAutoUnbind)
                .addParam("uniqid", ApplicationConfig.getInstance().getDeviceUniqueId())
                .addParam("miOpenid", ApplicationConfig.getInstance().getUserId())
                .addParam("deviceType", "0")
                .addParam("deviceName", ApplicationConfig.getInstance().getDeviceName())
                .post(true)
                .sync();
     
        if (retPair.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(retPair.second, ResponseBean.class);
            return response.state.code == 200 || response.state.code == 0;
        } else {
            return false;
        }
    }
    /**
     * Sends a JSON body with uniqid and deviceName. The response is discarded, so the caller
     * cannot tell whether the update took effect.
     */
    public static void syncPutDeviceName() {
        JsonObject jsonObject = new JsonObject();
        jsonObject.add("uniqid", new JsonPrimitive(ApplicationConfig.getInstance().getDeviceUniqueId()));
        jsonObject.add("deviceName", new JsonPrimitive(ApplicationConfig.getInstance().getDeviceName()));

        OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/device/devicename")
                .put(jsonObject.toString())
                .sync();
    }


    /**
     * Queries the code for the given deviceId, which need not be this device's own id.
     */
    public static Pair<Integer, DeviceCodeBean> syncGetDeviceCode(String deviceId) {
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/devicecode/code")
                .addParam("deviceid", deviceId)
                .get()
                .sync();

        if (retPair.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(retPair.second, new TypeToken<ResponseBean<DeviceCodeBean>>() {
            });
            return new Pair<>(retPair.first, (DeviceCodeBean) response.data);
        } else {
            return new Pair<>(retPair.first, null);
        }
    }

    /**
     * Returns an empty list when the status is not 200, when data is missing or empty, or when the
     * array fails to parse. The empty list passed to addPostParam is the same list that is
     * returned when nothing parses.
     */
    public static List<Shortcuts> getShortcutsOffline() {
        List<Shortcuts> shortcutsOfflines = new ArrayList<>();
        Pair<Integer, String> retPair = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/shortcut/tobecreated")
                .addPostParam(shortcutsOfflines)
                .get()
                .sync();
        if (retPair != null && retPair.first == 200) {
            JsonObject result = GsonUtil.parseObject(retPair.second).getAsJsonObject();
            try {
                // If data is present but is not an array, Gson's getAsJsonArray throws
                // ClassCastException, and the catch below handles it.
                JsonArray jsonArray = result.getAsJsonArray("data");
                if (jsonArray != null && !jsonArray.isEmpty()) {
                    shortcutsOfflines = GsonUtil.toJavaObject(jsonArray, new TypeToken<List<Shortcuts>>() {
                    });
                }
            } catch (Exception e) {
                GLog.w(TAG, "getShortcutOffline* JSONException", e);
            }
        }

        for (Shortcuts c : shortcutsOfflines) {
            GLog.d(TAG, "getShortcutOffline* ~~~~~~~end~~~~~~ c: " + c);
        }

        return shortcutsOfflines;
    }

    /**
     * Marks the shortcut done with an empty JSON object body. The call runs asynchronously:
     * success is only logged and failure is ignored.
     */
    public static void notifyShortcutCreated(int shortcutsId) {
        JsonObject jsonObject = new JsonObject();
        OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/shortcut/done?id=" + shortcutsId)
                .put(jsonObject.toString())
                .async(new OkHttpHelper.IResultCallback() {
                    @Override
                    public void onSuccessful(Call call, Response response) {
                        GLog.d(TAG, "notifyShortcutCreated* data: " + response);
                    }

                    @Override
                    public void onFailure(Call call, String errMsg) {

                    }
                });
    }

    /**
     * 上报设备状态信息给服务端
     */
    public static void asyncPostDeviceStatus(DeviceStatus deviceStatus) {
        // Fire and forget; neither the status nor the body reaches the caller.
        OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/devicestatus/?type=0")
                .addPostParam(deviceStatus)
                .post(true)
                .async();
    }


    /**
     * Despite the prefix, the request runs with sync() and blocks. It returns the parsed
     * ClientConfig on 200 and null otherwise.
     */
    public static ClientConfig asyncPostCurrUsage(long currUsage) {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.currentUsage = currUsage;
        Pair<Integer, String> result = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/clientconfig/?type=0")
                .addPostParam(clientConfig)
                .get()
                .sync();

        if (result != null && result.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(result.second, new TypeToken<ResponseBean<ClientConfig>>() {
            });
            return (ClientConfig) response.data;
        } else {
            return null;
        }
    }

    /**
     * Blocks until the response arrives and only logs the envelope's state on 200. Nothing is
     * returned to the caller.
     */
    public static void syncPostAzurePush() {
        Pair<Integer, String> result = OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/azure/push")
                .post(true)
                .sync();

        if (result.first == 200) {
            ResponseBean response = GsonUtil.toJavaObject(result.second, new TypeToken<ResponseBean<WakeupResponse>>() {
            });
            GLog.v(TAG, "code=" + response.state.code + " description=" + response.state.description);
        }
    }

    /**
     * Same endpoint as syncPostAzurePush, but nothing waits for or reads the result.
     */
    public static void asyncPostAzurePush() {
        OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/azure/push")
                .post(true)
                .async();
    }

    /**
     * Outcome and errors are delivered only through the supplied callback.
     */
    public static void asyncDelAccount(OkHttpHelper.IResultCallback callback) {
        OkHttpHelper.build()
                .url(MiApp.getBaseUrl() + "/api/admin/")
                .delete(true)
                .async(callback);
    }

    /**
     * Blocks the calling thread on up to two token futures via get(). As a side effect it stores
     * the account name as the user id in ApplicationConfig. The returned cookie has the form
     * userId=<account name>;serviceToken=<token>.
     */
    private static String getLatestCookieValue() {

        // userId(小米账号的Id), serviceToken
        Account account = XiaomiAccountManager.get(XMPassportSettings.getApplicationContext()).getXiaomiAccount();
        ServiceTokenResult result = XiaomiAccountManager.get(XMPassportSettings.getApplicationContext())
                .getServiceToken(account, "remotecontrol", null).get();

        // 重新换取serviceToken
        if (isNeedRefreshToken) {
            result = XiaomiAccountManager.get(XMPassportSettings.getApplicationContext())
                    .refreshServiceToken(account, "remotecontrol", result, null).get();

            // Cleared right after the refresh, so one 401 leads to at most one refresh on the next
            // cookie build.
            isNeedRefreshToken = false;
        }

        latestServiceToken = result.serviceToken;

        String userId = account.name;

        ApplicationConfig.getInstance().setUserId(userId);

        return "userId=" + userId + ";serviceToken=" + latestServiceToken;
    }

    /**
     * Any status except 200 counts as an error, including other 2xx codes.
     */
    private static boolean hasError(int code) {
        return code != 200;
    }
}
