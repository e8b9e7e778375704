/*
 * Static helpers that each start one asynchronous OkGo HTTP request to the remote API and return
 * before it completes. Results leave in one of three ways: posted on the default EventBus
 * (shortcut creation, account deletion), passed to a caller's CommonCallBack (version info,
 * shortcut done), or only logged. Nothing is stored here; updateDeviceName reads and writes the
 * GlobalConfig singleton's device name, and the device-scoped calls identify the device by the
 * UniqueIDUtils ID.
 */
package com.melrino.mipad.okgo;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.PutRequest;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.application.MFMiApp;
import com.melrino.mipad.data.entity.Shortcuts;
import com.melrino.mipad.data.entity.Versions;
import com.melrino.mipad.event.DelAccountSuccessEvent;
import com.melrino.mipad.event.LibCreateShortcutEvent;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.melrino.mipad.okgo.callback.JsonCallback;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.LogUtils;
import com.obmerex.utils.MiUtils;
import com.obmerex.utils.UniqueIDUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class MiOkGoHelper {
    public static String TAG = "MiOkGoHelper";
    public static String KEY_HAS_FIRST_BIND = "key_has_first_bind";



    /**
     * Refreshes the local device name in GlobalConfig first, then sends it only when it differs
     * from name, the name the server holds. name must be non-null, since equals is called on it.
     */
    public static void updateDeviceName(String name) {
        String newchangeName = MiUtils.getDeviceName(GlobalConfig.getInstance().getCtx());
        GlobalConfig.getInstance().setDeviceName(newchangeName);
        Logger.i("updateDeviceName device name: " + newchangeName + " server name:" + name);
        if (name.equals(GlobalConfig.getInstance().deviceName))
            return;
        // The JSON body has two keys, uniqid and deviceName, built from a map so that JSONObject
        // does the encoding.
        Map<String, Object> joHeadMap = new HashMap<>();
        joHeadMap.put("uniqid", UniqueIDUtils.getUniqueID(MFMiApp.getAppContext()));
        joHeadMap.put("deviceName", GlobalConfig.getInstance().deviceName);

        JSONObject jb = new JSONObject(joHeadMap);
        PutRequest<String> putRequest = OkGo.<String>put("https://remote-api.example/api/device/devicename")
                .upJson(jb);
        // The reply body is only logged; a failure goes only to super.onError and nothing is
        // retried.
        putRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(Response<String> response) {
                LogUtils.d("response===" + response.body());
            }

            @Override
            public void onError(Response<String> response) {
                super.onError(response);
            }
        });
    }

    /**
     * Fetches the shortcuts waiting to be created. When the reply state code is 0, it posts one
     * LibCreateShortcutEvent per shortcut in list order; any other code, or an empty list, posts
     * nothing.
     */
    public static void tobeCreatedShortcuts() {
        OkGo.<ResponseBean<List<Shortcuts>>>get("https://remote-api.example/api/shortcut/tobecreated")
                .execute(new JsonCallback<ResponseBean<List<Shortcuts>>>() {

                    @Override
                    public void onSuccess(Response<ResponseBean<List<Shortcuts>>> response) {

                        if (response.body().state.code == 0) {
                            List<Shortcuts> shortcuts = response.body().data;
                            for (int i = 0; i < shortcuts.size(); i++) {
                                LibCreateShortcutEvent event = new LibCreateShortcutEvent(shortcuts.get(i));
                                EventBus.getDefault().post(event);
                            }
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<List<Shortcuts>>> response) {
                        super.onError(response);
                    }
                });
    }

    /**
     * Any successful HTTP reply posts DelAccountSuccessEvent, whatever the body says. Errors go
     * only to super.onError, so listeners hear nothing on failure.
     */
    public static void delAccount() {
        OkGo.<String>delete("https://remote-api.example/api/admin/")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        EventBus.getDefault().post(new DelAccountSuccessEvent(DelAccountSuccessEvent.DEL_ACCOUNT_SUCCESS));
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
    }

    /**
     * Asks the server to unbind this device, sending its unique ID as the deviceid query
     * parameter; the outcome is only logged.
     */
    public static void unBind() {
        OkGo.<String>delete("https://remote-api.example/api/device/unbind?deviceid=" + UniqueIDUtils.getUniqueID(MFMiApp.getAppContext()))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        LogUtils.d("response===" + response.body());
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
    }

    /**
     * Marks a shortcut done by its ID. On success cb receives the fixed value 1, not the reply
     * body, and cb may be null. There is no onError override, so a failed request never calls cb.
     */
    public static void shortcutDone(int shortcutId, CommonCallBack<Object> cb) {
        OkGo.<ResponseBean>put("https://remote-api.example/api/shortcut/done?id=" + shortcutId)
                .execute(new JsonCallback<ResponseBean>() {
                    @Override
                    public void onSuccess(Response<ResponseBean> response) {
                        if (cb != null) {
                            cb.onOk(1);
                        }
                    }
                });
    }


    /**
     * Fetches version info with type=0. Success hands cb the data field without checking the state
     * code; failure hands cb the raw OkGo Response.
     */
    public static void getVersionInfo(CommonCallBack<Object> cb) {
        OkGo.<ResponseBean<Versions>>get("https://remote-api.example/api/versions/?type=0")
                .execute(new JsonCallback<ResponseBean<Versions>>() {
                    @Override
                    public void onSuccess(Response<ResponseBean<Versions>> response) {
                        if (cb != null) {
                            cb.onOk(response.body().data);
                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<Versions>> response) {
                        super.onError(response);
                        if (cb != null) {
                            cb.onError(response);
                        }
                    }
                });
    }

    /**
     * Result callback for these helpers: onOk gets the result value and onError gets an error
     * object, here the OkGo Response.
     */
    public interface CommonCallBack<T> {
        public void onOk(T t);

        public void onError(Object t);
    }


}
