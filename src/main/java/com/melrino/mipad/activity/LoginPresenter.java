/*
 * Drives the app's login sequence as one shared presenter that activities call into, handing each
 * outcome back through MiOkGoHelper.CommonCallBack. loginStagePrepare checks the stored privacy
 * agreement and its version, then either opens the guide on first install or continues.
 * loginStageBinding then gets an account OAuth code (or reuses a stored token), exchanges it for
 * session data, and reconciles which pad and PC are bound. It fetches the device code and opens
 * MiIptvActivity with a connection status derived from that binding. State is shared through
 * GlobalConfig, DeviceStateManager, OkGo common headers and two presenter flags, and most steps
 * finish asynchronously on network, dialog or worker-thread callbacks.
 */
package com.melrino.mipad.activity;

import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.lzy.okgo.model.Response;
import com.melrino.mipad.BuildConfig;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.guide.GuideActivity;
import com.melrino.mipad.activity.guide.PermissionsActivity;
import com.melrino.mipad.application.MFMiApp;
import com.melrino.mipad.data.DeviceBindingResult;
import com.melrino.mipad.data.entity.Account;
import com.melrino.mipad.data.entity.PrivacyAgreementLog;
import com.melrino.mipad.data.entity.Versions;
import com.melrino.mipad.data.entity.WakeupResponse;
import com.melrino.mipad.event.OkGoConnectFailedEvent;
import com.melrino.mipad.event.XMAuthFailedEvent;
import com.melrino.mipad.okgo.MiApi;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.melrino.mipad.okgo.bean.DeviceBean;
import com.melrino.mipad.okgo.bean.DeviceCodeBean;
import com.melrino.mipad.okgo.bean.OauthBean;
import com.melrino.mipad.okgo.bean.PrivacyVersionBean;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.melrino.mipad.okgo.callback.JsonCallback;
import com.melrino.mipad.service.DeviceStateManager;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.melrino.mipad.widget.MiUpdateDialog;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.DeviceUtils;
import com.obmerex.utils.LogUtils;
import com.obmerex.utils.ToastUtils;
import com.obmerex.utils.UniqueIDUtils;
import com.xiaomi.account.openauth.XMAuthericationException;
import com.xiaomi.account.openauth.XiaomiOAuthFuture;
import com.xiaomi.account.openauth.XiaomiOAuthResults;
import com.xiaomi.account.openauth.XiaomiOAuthorize;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * Holds login-stage state across activities, so callers must reach it through getInstance rather
 * than building their own copy.
 */
public class LoginPresenter {

    /**
     * Created lazily on the first getInstance call and kept for the rest of the process.
     */
    private static LoginPresenter instance;

    private LoginPresenter() {
    }

    /**
     * Synchronized so two threads calling it at the same moment cannot each create an instance;
     * the flags below are not guarded by this lock.
     */
    public static synchronized LoginPresenter getInstance() {
        if (instance == null) {
            instance = new LoginPresenter();
        }
        return instance;
    }

    /**
     * Set once loginStagePrepare has passed both privacy checks, which lets later calls skip them;
     * oauth clears it again when the server rejects the privacy check.
     */
    private boolean stagePreparePassed = false;

    public boolean isStagePreparePassed() {
        return stagePreparePassed;
    }

    public void setStagePreparePassed(boolean stagePreparePassed) {
        this.stagePreparePassed = stagePreparePassed;
    }

    /**
     * When back is false the button listener does nothing, so the button only closes the dialog;
     * when true it also ends every activity in ctx's task.
     */
    public void showNetworkUnaviable(Activity ctx, boolean back) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.starting_failed);
        builder.setMessage(R.string.network_connection_failed_chec);
        builder.setNegativeButton(R.string.okay, (dialog, which) -> {
            if (back) {
                dialog.dismiss();
                ctx.finishAffinity();
            }
        });
        builder.create().show();
    }

    /**
     * The only button opens PermissionsActivity through jumpPrivacy, so leaving this dialog by its
     * button always leads to the agreement screen.
     */
    public void showPrivacyUpdate(Activity ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setTitle(R.string.privacy_policy_update);
        builder.setMessage(R.string.in_order_to_better_protect_you);
        builder.setPositiveButton(R.string.read_update, (dialog, which) -> jumpPrivacy(ctx));
        builder.create().show();
    }

    public void exit() {
        System.exit(0);
    }

    /**
     * Stops the connection service first and waits 500 ms on the main looper before exiting,
     * giving the stop request that time before the process ends.
     */
    public void quitAppFromRunningState(Activity ctx) {
        ServiceConnectionManager.stopService(ctx);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        }, 500);
    }

    /**
     * Needs no network: a missing stored agreement log is reported as onError, and
     * loginStagePrepare answers that by opening the agreement screen.
     */
    public void checkPrivacy(Activity ctx, MiOkGoHelper.CommonCallBack cb) {
        if (null == GlobalConfig.getInstance().getPrivacyAgreementLog()) {
            cb.onError(null);
        } else {
            cb.onOk(null);
        }
    }

    /**
     * A cached PrivacyVersionBean counts as already checked and returns onOk at once. Otherwise
     * the server version is fetched and compared with the stored log. When getNet is false a
     * stored log must already exist, which loginStagePrepare ensures by calling checkPrivacy
     * first.
     */
    public void checkPrivacyVersion(Activity ctx, boolean getNet, MiOkGoHelper.CommonCallBack cb) {
        String json = GlobalConfig.getInstance().aCache.getAsString("PrivacyVersionBean");
        if (null != json) {
            cb.onOk(null);
            return;
        }
        // A failure caused by an IOException calls neither callback, so the caller's chain stops
        // there with no answer; any other failure reports onError.
        MiApi.getPrivacyVersion().execute(new JsonCallback<ResponseBean<PrivacyVersionBean>>() {
            @Override
            public void onSuccess(Response<ResponseBean<PrivacyVersionBean>> response) {
                PrivacyVersionBean data = response.body().data;
                if (data == null) {
                    cb.onError(null);
                    return;
                }
                // With getNet set, the server's version is recorded as the accepted agreement and
                // flagged so loginStageBinding posts it to the server after the next successful
                // OAuth.
                if (getNet) {
                    PrivacyAgreementLog privacyAgreementLog = new PrivacyAgreementLog();
                    privacyAgreementLog.setPrivacyName(data.getPrivacyName());
                    privacyAgreementLog.setPrivacyVersion(data.getPrivacyVersion());
                    privacyAgreementLog.setPrivacyVersionCode(data.getVersionCode());
                    privacyAgreementLog.setPackageId("com.melrino.mipad");
                    GlobalConfig.getInstance().setShouldPostPrivacyAgreement(true);
                    GlobalConfig.getInstance().setPrivacyAgreementLog(privacyAgreementLog);
                }

                // Example: if the stored log holds version code "3" and the server now returns
                // "4", onError is sent, which leads to the privacy-update dialog.
                PrivacyAgreementLog privacyAgreementLog = GlobalConfig.getInstance().getPrivacyAgreementLog();
                if (!data.getVersionCode().equals(privacyAgreementLog.getPrivacyVersionCode())) {
                    cb.onError(null);
                } else {
                    // The version is cached only on a match, so a mismatch is checked against the
                    // server again on the next call.
                    GlobalConfig.getInstance().aCache.put("PrivacyVersionBean", GlobalConfig.getInstance().gson.toJson(data), GlobalConfig.REQUEST_CACHE_TIME);
                    cb.onOk(null);
                }
            }

            @Override
            public void onError(Response<ResponseBean<PrivacyVersionBean>> response) {
                super.onError(response);
                if (!(response.getException() instanceof IOException)) {
                    cb.onError(null);
                }
            }
        });
    }

    /**
     * A cached Versions entry skips both the request and the dialog. On success the reply is
     * cached before the comparison, so within REQUEST_CACHE_TIME an update dialog appears at most
     * once.
     */
    public void checkUpdate(Activity ctx, MiOkGoHelper.CommonCallBack cb) {
        String json = GlobalConfig.getInstance().aCache.getAsString("Versions");
        if (null != json) {
            cb.onOk(null);
            return;
        }
        MiApi.apiVersions_get_info().execute(new JsonCallback<ResponseBean<Versions>>() {
            @Override
            public void onSuccess(Response<ResponseBean<Versions>> response) {
                Versions data = response.body().data;
                // The dialog's completion action is what calls onOk when an update is shown, so
                // the login chain resumes only after the dialog finishes.
                MiUpdateDialog dialog = new MiUpdateDialog(ctx, data, () -> {
                    cb.onOk(null);
                });
                int myCode = 434;
                Logger.d("getVersionInfo myCode:" + myCode + " updateCode:" + data.getCode());
                GlobalConfig.getInstance().aCache.put("Versions", GlobalConfig.getInstance().gson.toJson(data), GlobalConfig.REQUEST_CACHE_TIME);
                // A server code above the local code shows the update dialog; an equal or lower
                // code continues straight to onOk.
                if (myCode < data.getCode()) {
                    Logger.d("show update ");
                    dialog.show();
                } else {
                    cb.onOk(null);
                    Logger.d("doLogin ");
                }
            }

            @Override
            public void onError(Response<ResponseBean<Versions>> response) {
                super.onError(response);
                cb.onError(null);
            }
        });
    }

    /**
     * Asks for all-files access; the result arrives later through the XXPermissions callback
     * rather than through a return value.
     */
    public void checkStoragePermission(Activity ctx, MiOkGoHelper.CommonCallBack cb) {
        XXPermissions.with(ctx)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        cb.onOk(null);
                        // hasFileLogger makes sure the disk log adapter is added once per process,
                        // even when permission is granted repeatedly.
                        if (!Logger.hasFileLogger) {
                            Logger.hasFileLogger = true;
                            Logger.addLogAdapter(new DiskLogAdapter());
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        cb.onError(null);
                        // When never is true the system will not show the prompt again, so the
                        // user is sent to the app's permission settings instead.
                        if (never) {
                            ToastUtils.show(ctx.getString(R.string.please_go_to_settings_page_to));
                            XXPermissions.startPermissionActivity(ctx, permissions);
                        } else {
                            ToastUtils.show(ctx.getString(R.string.failed_to_get_storage_permission));
                        }
                    }
                });
    }

    private void checkMiShortcutsPermission(Context ctx, MiOkGoHelper.CommonCallBack cb) throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        AppOpsManager aom = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
        String pkg = ctx.getApplicationContext().getPackageName();
        int uid = ctx.getApplicationInfo().uid;

        int AppOpsManagerOPNumber = 10017;

        Class<?> AppOpsManager_Class = Class.forName(AppOpsManager.class.getName());
        int result = (int) AppOpsManager_Class.getDeclaredMethod("checkOpNoThrow", int.class, int.class,
                        String.class)
                .invoke(aom, AppOpsManagerOPNumber, uid, pkg);

        if (result == AppOpsManager.MODE_ALLOWED) {
            cb.onOk(null);
        } else {
            ToastUtils.show(ctx.getString(R.string.please_open_desktop_shortcut_privileges));
            //快捷方式
            try {
                //MIUI 的应用权限设置界面
                Intent mIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                mIntent.putExtra("extra_pkgname", ctx.getPackageName());
                mIntent.setComponent(new ComponentName("com.miui.securitycenter",
                        "com.miui.permcenter.permissions.PermissionsEditorActivity"));
                ctx.startActivity(mIntent);

            } catch (Exception e) {
                LogUtils.d("jumpSettings 小米应用权限 Exception:" + e.getMessage());
                e.printStackTrace();
            }

        }
    }

    /**
     * Trades the OAuth code for the app's session data, stores it in GlobalConfig, and makes it
     * the default auth header for later OkGo requests.
     */
    public void oauth(String code, MiOkGoHelper.CommonCallBack cb) {
        MiApi.apiOauthCallback_get_callback(code).execute(new JsonCallback<ResponseBean<OauthBean>>() {
            @Override
            public void onSuccess(Response<ResponseBean<OauthBean>> response) {
                ResponseBean body = response.body();
                OauthBean data = (OauthBean) body.data;
                LogUtils.d("getToken====" + (data.token == null ? "null" : "[hidden]"));
                // A failed privacy check on a device that is not freshly installed wipes and
                // reloads the stored config and resets the prepare flag. It then reports
                // LP_FLAG_CHECK_PRIVACY, which loginStageBinding hands on to its caller unchanged.
                if (!data.privacyCheckOk && !GlobalConfig.getInstance().isFirstInstall()) {
                    stagePreparePassed = false;
                    GlobalConfig.getInstance().clearAll();
                    GlobalConfig.getInstance().load();
                    cb.onError(LP_FLAG_CHECK_PRIVACY);
                    return;
                }
                // Clearing the first-install flag here means a later failed privacy check goes
                // down the wipe-and-recheck branch above.
                GlobalConfig.getInstance().setFirstInstall(false);
                GlobalConfig.getInstance().setToken(data.token);
                GlobalConfig.getInstance().setOpenId(data.accessToken.openId);
                GlobalConfig.getInstance().setRandomCode(data.randomCode);
                GlobalConfig.getInstance().setAccountId(data.accountId);
                Logger.i("#");
                Logger.i("#");
                Logger.i("#");
                Logger.i("####### user: " + data.userProfile.getNickname() + " openid: " + data.accessToken.openId);
                // These common headers are added to every later OkGo request, so the Authorization
                // value must be set before the following binding calls.
                HttpHeaders headers = new HttpHeaders();
                headers.put("Authorization", data.token);
                headers.put("Content-Type", "application/json");
                OkGo.getInstance().addCommonHeaders(headers);
                cb.onOk(null);
            }

            @Override
            public void onError(Response<ResponseBean<OauthBean>> response) {
                super.onError(response);
                cb.onError(null);
            }
        });
    }

    /**
     * Registers this pad (deviceType 0) under the current account; force is true only on the
     * rebind path after the user has confirmed the dialog.
     */
    public void bindDevice(boolean force, MiOkGoHelper.CommonCallBack cb) {
        DeviceBean param = new DeviceBean();
        // The unique ID sent here is the same value deviceBinding compares against to decide
        // whether a bound pad is this device.
        param.uniqid = UniqueIDUtils.getUniqueID(MFMiApp.getAppContext());
        param.miOpenid = GlobalConfig.getInstance().getOpenId();
        param.deviceType = 0;
        param.deviceName = GlobalConfig.getInstance().getDeviceName();
        MiApi.apiDeviceBind_post_bind(force, param).execute(new JsonCallback<ResponseBean>() {
            @Override
            public void onSuccess(Response<ResponseBean> response) {
                cb.onOk(null);
            }

            @Override
            public void onError(Response<ResponseBean> response) {
                super.onError(response);
                cb.onError(null);
            }
        });
    }

    /**
     * Fetches the account's bound devices and works out the state that loginStageBinding turns
     * into a connection status. Pads are deviceType 0 and PCs deviceType 1. Depending on the list
     * it binds this pad, accepts the existing binding, or asks the user to replace another pad.
     */
    public void deviceBinding(Activity ctx, MiOkGoHelper.CommonCallBack<DeviceBindingResult> cb) {
        DeviceBindingResult dr = new DeviceBindingResult();
        MiApi.binded().execute(new JsonCallback<ResponseBean<List<DeviceBean>>>() {

            @Override
            public void onSuccess(Response<ResponseBean<List<DeviceBean>>> response) {
                ResponseBean<List<DeviceBean>> body = response.body();
                List<DeviceBean> data = body.data;
                // If more than one pad is listed, the last one seen becomes the pad name shown in
                // the rebind dialog.
                data.forEach(bean -> {
                    if (bean.deviceType == 0) {
                        dr.setBindPadName(bean.deviceName);
                    }
                    Logger.d(" getDevicesBind " + bean.deviceName + " type:" + bean.deviceType + " id: " + bean.uniqid + " openid: " + bean.miOpenid);
                });

                // A list of two or more devices is taken to include a PC; the single-PC case below
                // sets pcBinded itself.
                dr.setPcBinded((data.size() >= 2));
                // An empty list means nothing is bound yet, so this pad is bound without force and
                // the result keeps bindPcAndPad false.
                if (data.size() == 0) {
                    bindDevice(false, new MiOkGoHelper.CommonCallBack() {
                        @Override
                        public void onOk(Object value) {
                            cb.onOk(dr);
                        }

                        @Override
                        public void onError(Object value) {
                            cb.onError(dr);
                        }

                    });

                } else if (data.size() == 1) {
                    // One pad: it is either this device, which is accepted with no PC recorded, or
                    // another pad, which needs the user's consent to replace.
                    if (data.get(0).deviceType == 0) {
                        if (data.get(0).uniqid.equals(UniqueIDUtils.getUniqueID(MFMiApp.getAppContext()))) {
                            DeviceStateManager.getInstance().setPcBinded(false);
                            //已绑定
                            cb.onOk(dr);
                            MiOkGoHelper.updateDeviceName((data.get(0).deviceName));
                        } else {
                            //绑定其它pad
                            rebindCall(ctx, dr, cb);
                        }
                    } else {
                        // One PC and no pad: the PC's online and remote-control state is recorded,
                        // this pad is bound to the account, and bindPcAndPad is set only after
                        // that bind succeeds.
                        dr.setPcBinded(true);
                        dr.setPcOnline((data.get(0).isOnline == 1));
                        dr.setPcRDPEnable(data.get(0).enableRemoteCtrl);
                        DeviceStateManager.getInstance().setPcBinded(true);
                        DeviceStateManager.getInstance().setRemoteCtrlEnable(data.get(0).enableRemoteCtrl);
                        bindDevice(false, new MiOkGoHelper.CommonCallBack() {
                            @Override
                            public void onOk(Object value) {
                                dr.setBindPcAndPad(true);
                                cb.onOk(dr);
                            }

                            @Override
                            public void onError(Object value) {
                                cb.onError(dr);
                            }
                        });

                    }
                } else {
                    // Example: a PC entry online with remote control enabled plus a pad entry with
                    // this device's ID gives pcBinded, pcOnline, pcRDPEnable and bindPcAndPad all
                    // true.
                    for (int i = 0; i < data.size(); i++) {
                        if (data.get(i).deviceType == 1) {
                            dr.setPcOnline(data.get(i).isOnline == 1);
                            dr.setPcRDPEnable(data.get(i).enableRemoteCtrl);
                            dr.setPcBinded(true);
                        }
                        if (data.get(i).deviceType == 0) {
                            if (data.get(i).uniqid.equals(UniqueIDUtils.getUniqueID(MFMiApp.getAppContext()))) {
                                dr.setBindPcAndPad(true);
                            }
                        }
                    }

                    //两台设备都绑定了
                    DeviceStateManager.getInstance().setRemoteCtrlEnable(dr.isPcRDPEnable());
                    DeviceStateManager.getInstance().setPcBinded(true);
                    // The account already pairs this pad, so the binding is accepted and the
                    // server-side device name is refreshed; otherwise another pad holds the slot
                    // and the user is asked to replace it.
                    if (dr.isBindPcAndPad()) {
                        cb.onOk(dr);
                        MiOkGoHelper.updateDeviceName((dr.getBindPadName()));
                    } else {
                        //绑定其它pad
                        rebindCall(ctx, dr, cb);

                    }

                }


            }

            @Override
            public void onError(Response<ResponseBean<List<DeviceBean>>> response) {
                super.onError(response);
                cb.onError(dr);
            }
        });
    }

    /**
     * Shows the confirm dialog and, on consent, force-binds this pad; bindPcAndPad then follows
     * pcBinded, since a PC bound earlier now pairs with this pad.
     */
    public void rebindCall(Activity ctx, DeviceBindingResult dr, MiOkGoHelper.CommonCallBack<DeviceBindingResult> cb) {
        //绑定其它pad
        rebindConfirm(ctx, GlobalConfig.getInstance().getOpenId(), dr.getBindPadName(), new MiOkGoHelper.CommonCallBack<DeviceBindingResult>() {
            @Override
            public void onOk(DeviceBindingResult value) {
                bindDevice(true, new MiOkGoHelper.CommonCallBack() {
                    @Override
                    public void onOk(Object value) {
                        dr.setBindPcAndPad(dr.isPcBinded());
                        cb.onOk(dr);
                    }

                    @Override
                    public void onError(Object value) {
                        cb.onError(dr);
                    }
                });
            }

            @Override
            public void onError(Object value) {
                // Declining passes null instead of dr, so callers' onError cannot read the binding
                // result on this path.
                cb.onError(null);

            }
        });
    }

    /**
     * 解绑设备
     *
     * @param openId  登录用户
     * @param padName 被解绑的pad
     */
    private void rebindConfirm(Activity ctx, String openId, String padName, MiOkGoHelper.CommonCallBack cb) {

        // The pad name is both placed into the message and coloured with the theme colour.
        // Example: if it starts at index 7 and is 5 characters long, the span covers 7 to 12.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        String str = ctx.getString(R.string.rebind_content, padName);
        SpannableString spannableString = new SpannableString(str);
        int index = str.indexOf(padName);
        spannableString.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.theme_color)), index, index + padName.length(), 0);

        builder.setMessage(spannableString);
        builder.setPositiveButton(R.string.agreed, (dialog, which) -> {
            cb.onOk(null);
        });
        builder.setNegativeButton(R.string.cancel, (dialog1, which) -> {
            cb.onError(null);
        });
        AlertDialog dialog = builder.create();
        // Not cancellable, so the dialog only closes through one of its two buttons and exactly
        // one callback is reached.
        dialog.setCancelable(false);
        // A dialog shown on a finishing or destroyed activity would fail, so it is skipped; then
        // neither callback runs.
        if (!(ctx.isFinishing() || ctx.isDestroyed())) {
            dialog.show();
        }
    }

    /**
     * Set after SDK error -1004 so the next getOauthCode stops the connection service and asks for
     * system-account login; cleared again once a code is obtained. It is written on the worker
     * thread below.
     */
    boolean autoShowXMloginDialog = false;

    /**
     * 触发小米登录
     *
     * @param ctx
     * @param cb
     */
    public void getOauthCode(Activity ctx, MiOkGoHelper.CommonCallBack cb) {
        Logger.i("LOGINSTAGE getOauthCode autoShowXMloginDialog=" + autoShowXMloginDialog);
        if (true == autoShowXMloginDialog) ServiceConnectionManager.stopService(GlobalConfig.getInstance().getCtx());

        // startGetOAuthCode returns a future straight away; the result is read on a separate
        // thread.
        XiaomiOAuthFuture future = (new XiaomiOAuthorize())
                .setAppId(BuildConfig.Mi_APPID)
                .setRedirectUrl("https://miremote.example/api/oauth/callback")
                .setBannerBiz("test")
                .setUseSystemAccountLogin(autoShowXMloginDialog)
                .setHideQrApps(true)
                .setSkipConfirm(true)
                .startGetOAuthCode(ctx);
        // getResult blocks until the user finishes or the SDK fails, which is why this runs on a
        // new thread. cb is therefore called on that worker thread, not the UI thread.
        Runnable runnable = () -> {
            try {
                XiaomiOAuthResults result = (XiaomiOAuthResults) future.getResult();
                if (result.hasError()) {
                    int errorCode = result.getErrorCode();
                    String message = result.getErrorMessage();
                    Logger.e("LOGINSTAGE XM SDK " + errorCode + " " + errorCode + " " + result.getErrorMessage());
                    // Besides flagging system-account login for the next attempt, this posts a
                    // connection-failed event on the UI thread; cb.onError still follows below.
                    if (errorCode == -1004) {
                        autoShowXMloginDialog = true;
                        ctx.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                EventBus.getDefault().post(new OkGoConnectFailedEvent());
                            }
                        });
                    }
                    if (errorCode == -1003) {
                        // Host resolution failures post the connection-failed event after 2000 ms
                        // on the main looper; other -1003 messages post an auth-failed event at
                        // once.
                        if (message.matches(".*Unable to resolve host.*")) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new OkGoConnectFailedEvent());

                                }
                            }, 2000);
                        } else {
                            ctx.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    EventBus.getDefault().post(new XMAuthFailedEvent());

                                }
                            });
                        }
                    }
                    // Every SDK error reaches cb.onError carrying the results object, after any
                    // events above have been queued.
                    cb.onError(result);
                } else {
                    Logger.d("oauth code==" + (result.getCode() == null ? "null" : "[hidden]"));
                    String code = result.getCode();
                    String macKey = result.getMacKey();
                    String macAlgorithm = result.getMacAlgorithm();
                    autoShowXMloginDialog = false;
                    // Only the code is passed on; oauth exchanges it for the session token.
                    cb.onOk(code);
                }
            } catch (IOException e) {
                Logger.e("oauth " + e.getMessage());
                cb.onError(null);
            } catch (OperationCanceledException e) {
                Logger.e("oauth " + e.getMessage());
                quitAppFromRunningState(ctx);
                ctx.finish();
            } catch (XMAuthericationException e) {
                Logger.e("oauth " + e.getMessage());
                cb.onError(null);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * Opened for a result with request code 0, so the calling activity handles the outcome in its
     * onActivityResult.
     */
    private void jumpPrivacy(Activity ctx) {
        Intent intent = new Intent(ctx, PermissionsActivity.class);
        ctx.startActivityForResult(intent, 0);
    }

    /**
     * Runs checkPrivacy and then checkPrivacyVersion with getNet false, once per process unless
     * oauth clears the flag. Every failure is handled here by opening the agreement screen or the
     * update dialog, so cb only ever receives onOk. A first install ends this activity and opens
     * GuideActivity instead of calling cb.
     */
    public void loginStagePrepare(Activity ctx, MiOkGoHelper.CommonCallBack cb) {
        Logger.i("LOGINSTAGE loginStagePrepare");
        if (getInstance().isStagePreparePassed()) {
            Logger.i("LOGINSTAGE stagePreparePassed");
            cb.onOk(null);
            return;
        }

        LoginPresenter.getInstance().checkPrivacy(ctx, new MiOkGoHelper.CommonCallBack() {
            @Override
            public void onOk(Object value) {
                LoginPresenter.getInstance().checkPrivacyVersion(ctx, false, new MiOkGoHelper.CommonCallBack() {
                    @Override
                    public void onOk(Object value) {
                        LoginPresenter.getInstance().setStagePreparePassed(true);
                        // The flag is set before the first-install branch, so returning from the
                        // guide does not repeat the privacy checks.
                        if (GlobalConfig.getInstance().isFirstInstall()) {
                            Intent intent = new Intent(ctx, GuideActivity.class);
                            ctx.startActivity(intent);
                            ctx.finish();
                        } else {
                            cb.onOk(null);
                        }
                    }

                    @Override
                    public void onError(Object value) {
                        LoginPresenter.getInstance().showPrivacyUpdate(ctx);
                    }
                });

            }

            @Override
            public void onError(Object value) {
                LoginPresenter.getInstance().jumpPrivacy(ctx);
            }
        });
    }

    /**
     * Signs in, then reconciles the device binding, then fetches the device code and opens
     * MiIptvActivity. Success ends ctx. Any failure along the way reaches cb.onError, carrying
     * LP_FLAG_CHECK_PRIVACY when oauth asks for the privacy check to be repeated.
     */
    public void loginStageBinding(Activity ctx, MiOkGoHelper.CommonCallBack cb) {
        Logger.i("LOGINSTAGE loginStageBinding");
        // The last step, shared by the fresh-login path and the stored-token path below.
        MiOkGoHelper.CommonCallBack cbBindding = new MiOkGoHelper.CommonCallBack<DeviceBindingResult>() {
            @Override
            public void onOk(DeviceBindingResult data) {
                Logger.i("LOGINSTAGE DeviceBindingResult " + data.toString());
                MiApi.apiDevicecodeCode_get(GlobalConfig.getInstance().getDeviceUiniqID()).execute(new JsonCallback<ResponseBean<DeviceCodeBean>>() {
                    @Override
                    public void onSuccess(Response<ResponseBean<DeviceCodeBean>> response) {
                        // Only a 200 reply continues; any other successful reply calls neither
                        // callback.
                        if (response.code() == 200) {
                            DeviceCodeBean codeBean = response.body().data;

                            GlobalConfig.getInstance().setRandomCode(codeBean.code);
                            GlobalConfig.getInstance().setCert(codeBean.cert);
                            GlobalConfig.getInstance().setKey(codeBean.key);
                            // A token in this reply replaces the stored one; an empty or missing
                            // token keeps the token set by oauth.
                            if (codeBean.token != null && !codeBean.token.isEmpty()) {
                                GlobalConfig.getInstance().setToken(codeBean.token);
                            }
                            // Example: a bound pair with the PC online but remote control off
                            // gives CONNECTED_PcDisableRDP. A bound pair with the PC offline gives
                            // CONNECTED_PC_OFFLINE and sends a wake push. No PC at all gives
                            // CONNECTED_PAD. Any other case stays CONNECTING.
                            int status = ConnectingStatusType.CONNECTING.type;
                            if (data.isBindPcAndPad() && data.isPcOnline() && data.isPcRDPEnable()) {
                                status = ConnectingStatusType.CONNECTING.type;
                            } else if (data.isBindPcAndPad() && data.isPcOnline() && !data.isPcRDPEnable()) {
                                status = ConnectingStatusType.CONNECTED_PcDisableRDP.type;
                            } else if (data.isBindPcAndPad() && !data.isPcOnline()) {
                                status = ConnectingStatusType.CONNECTED_PC_OFFLINE.type;
                                // The wake push is sent without waiting: the activity opens
                                // whatever the push returns, and its reply is only logged.
                                MiApi.apiAzurePush_post_push().execute(new JsonCallback<ResponseBean<WakeupResponse>>() {
                                    @Override
                                    public void onSuccess(Response<ResponseBean<WakeupResponse>> response) {
                                        WakeupResponse data = response.body().data;
                                        if (data != null && !data.getResult().trackingId.isEmpty()) {
                                            Logger.d("推送成功 " + data.toString());
                                        }
                                    }

                                    @Override
                                    public void onError(Response<ResponseBean<WakeupResponse>> response) {
                                        super.onError(response);
                                    }
                                });
                            } else {
                                if (!data.isPcBinded()) {
                                    status = ConnectingStatusType.CONNECTED_PAD.type;
                                }
                            }
                            MiIptvActivity.startMiIptvActivity(ctx, status);
                            cb.onOk(null);
                            ctx.finish();

                        }
                    }

                    @Override
                    public void onError(Response<ResponseBean<DeviceCodeBean>> response) {
                        super.onError(response);
                        cb.onError(null);
                        // A 400 reply also clears the stored token, so the next loginStageBinding
                        // goes through OAuth again.
                        if (response.code() == 400) {
                            GlobalConfig.getInstance().setToken("");
                        }
                    }
                });


            }

            @Override
            public void onError(Object value) {
                cb.onError(null);
            }
        };

        // Receives the OAuth code from getOauthCode and passes it to oauth; its onError also
        // serves as the failure path when the stored token is rejected.
        MiOkGoHelper.CommonCallBack cbLogin = new MiOkGoHelper.CommonCallBack() {
            @Override
            public void onOk(Object value) {
                String code = (String) value;
                LoginPresenter.getInstance().oauth(code, new MiOkGoHelper.CommonCallBack() {
                    @Override
                    public void onOk(Object value) {
                        // Posts the agreement accepted earlier with getNet, now that an openid
                        // exists to attach to it; the reply is not awaited and binding continues
                        // at once.
                        if (GlobalConfig.getInstance().isShouldPostPrivacyAgreement()) {
                            PrivacyAgreementLog privacyAgreementLog = GlobalConfig.getInstance().getPrivacyAgreementLog();
                            privacyAgreementLog.setMiOpenid(GlobalConfig.getInstance().getOpenId());
                            privacyAgreementLog.setUniqid(GlobalConfig.getInstance().getDeviceUiniqID());
                            MiApi.apiPrivacyagreementlog_post(GlobalConfig.getInstance().getPrivacyAgreementLog()).execute(new JsonCallback<ResponseBean<PrivacyAgreementLog>>() {

                                @Override
                                public void onSuccess(Response<ResponseBean<PrivacyAgreementLog>> response) {

                                }
                            });
                        }
                        LoginPresenter.getInstance().deviceBinding(ctx, cbBindding);
                    }

                    @Override
                    public void onError(Object value) {
                        cb.onError(value);
                    }
                });
            }

            @Override
            public void onError(Object value) {
                cb.onError(null);
            }
        };

        // On MIUI, or when no token is stored, a fresh OAuth code is always requested; elsewhere
        // the stored token is tested with an account-info call first.
        if (DeviceUtils.isMIUI() || GlobalConfig.getInstance().getToken().isEmpty()) {
            LoginPresenter.getInstance().getOauthCode(ctx, cbLogin);
        } else {
            MiApi.apiAccount_get_info_5().execute(new JsonCallback<ResponseBean<Account>>() {
                @Override
                public void onSuccess(Response<ResponseBean<Account>> response) {
                    LoginPresenter.getInstance().deviceBinding(ctx, cbBindding);
                }

                @Override
                public void onError(Response<ResponseBean<Account>> response) {
                    super.onError(response);
                    // A 401 means the stored token is no longer accepted, so it is cleared to
                    // force OAuth next time; this attempt still fails through cbLogin.onError.
                    if (401 == response.code()) {
                        GlobalConfig.getInstance().setToken("");
                    }
                    cbLogin.onError(null);
                }
            });


        }
    }

    /**
     * Passed to cb.onError by oauth when the server's privacy check fails, so callers can tell
     * this case apart from an ordinary login failure.
     */
    public static final String LP_FLAG_CHECK_PRIVACY = "recheckPrivacy";
}
