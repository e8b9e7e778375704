/*
 * Runs the login flow as a chain of commands on one background Handler thread: a privacy-policy
 * check or update, an app-version check, account authorization, device binding, then either
 * fetching the connection code or jumping to the laptop screen. Callers post CMD_ messages, with
 * the current Activity in obj for steps that open screens or dialogs. handleMessage first sets
 * mLoginState to the state that step starts from, and several steps move it one state further once
 * they succeed. Each step blocks on network calls and reports its outcome on a named ElegantBus
 * event. The rebind dialog and screen launches hop to the main thread, and the rebind confirmation
 * hops back here for its network call.
 */
package com.xiaomi.remotecontrol.state;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import cody.bus.ElegantBus;

import com.melrino.mipad.R;
import com.melrino.mipad.data.entity.PrivacyAgreementLog;
import com.melrino.mipad.event.DelAccountSuccessEvent;
import com.melrino.mipad.okgo.bean.DeviceBean;
import com.melrino.mipad.okgo.bean.DeviceCodeBean;
import com.melrino.mipad.okgo.bean.OauthBean;
import com.melrino.mipad.okgo.bean.PrivacyVersionBean;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;
import com.xiaomi.mijia.MijiaHelper;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.Constant;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.http.OkHttpHelper;
import com.xiaomi.remotecontrol.ui.LaptopControlActivity;
import com.xiaomi.remotecontrol.ui.RemoteControlActivity;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.MainThreadUtils;
import com.xiaomi.smarthome.device.Device;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import miuix.appcompat.app.AlertDialog;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 登录的中间层
 *
 */
public class LoginHandler extends Handler {
    private static final String TAG = "LoginHandler";

    /**
     * Volatile so the double-checked locking in init publishes a fully built instance to other
     * threads.
     */
    private static volatile LoginHandler sInstance;

    private final ApplicationConfig mConfig = ApplicationConfig.getInstance();
    private final Context mContext;

    /**
     * Result codes posted on the privacy-policy, device-bound and laptop-match events.
     */
    public static final int EXTRA_SUCCESS = 0;
    public static final int EXTRA_FAILED = 1;

    /**
     * Codes that authMiAccount posts on EVENT_MI_ACCOUNT_AUTHED.
     */
    public static final int EXTRA_AUTH_SUCCESS = 0;
    public static final int EXTRA_AUTH_FAILED_RESTART = 1;
    public static final int EXTRA_AUTH_FAILED_LOGIN = 2;
    public static final int EXTRA_AUTH_FAILED_EXPIRE = 3;

    /**
     * EXTRA_SERVER_ERROR is posted on the privacy event when hasError rejects the response; its
     * value 2 keeps it distinct from EXTRA_SUCCESS and EXTRA_FAILED there.
     */
    public static final int EXTRA_LATEST_VERSION = 0;
    public static final int EXTRA_OLDER_VERSION = 1;
    public static final int EXTRA_SERVER_ERROR = 2;

    public static final String EVENT_PRIVACY_POLICY_CHECKED = "privacy_policy_checked";
    public static final String EVENT_APP_VERSION_CHECKED = "app_version_checked";
    public static final String EVENT_MI_ACCOUNT_AUTHED = "mi_account_authed";
    public static final String EVENT_DEVICE_BOUND = "device_bound";
    public static final String EVENT_LAPTOP_MATCH = "laptop_match";
    public static final String EVENT_DELETE_ACCOUNT = "delete_account";

    /**
     * handleMessage ignores any what that is not one of these eight codes.
     */
    private final static int CMD_BASE = 4096;
    public final static int CMD_CHECK_PRIVACY_POLICY = CMD_BASE + 1;
    public final static int CMD_UPDATE_PRIVACY_POLICY = CMD_BASE + 2;
    public final static int CMD_CHECK_APP_VERSION = CMD_BASE + 3;
    public final static int CMD_AUTH_MI_ACCOUNT = CMD_BASE + 4;
    public final static int CMD_BINDING_DEVICE = CMD_BASE + 5;
    public final static int CMD_GET_RANDOM_CODE = CMD_BASE + 6;
    public final static int CMD_DELETE_ACCOUNT = CMD_BASE + 7;
    public final static int CMD_JUMP_LAPTOP = CMD_BASE + 8;

    private boolean mAutoShowMiLoginDialog = false;

    private LoginState mLoginState;
    /**
     * The last bound-device snapshot from bindingDevice. getRandomCode and jumpToLaptop pass it to
     * the next screen, so they rely on binding having run first.
     */
    private DeviceBoundInfo mBoundInfo = new DeviceBoundInfo();

    /**
     * Keeps the application context so the singleton does not hold on to an Activity.
     */
    private LoginHandler(Context context, Looper looper) {
        super(looper);
        this.mLoginState = LoginState.STARTED;
        this.mContext = context.getApplicationContext();

    }

    /**
     * Creates the handler thread and the instance once; later calls do nothing. It must run before
     * any other static method here, because getLoginState, setStartState and sendMsgWithActivity
     * read sInstance without checking it.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            synchronized (LoginHandler.class) {
                if (sInstance == null) {
                    HandlerThread handlerThread = new HandlerThread(TAG);
                    handlerThread.start();
                    sInstance = new LoginHandler(context, handlerThread.getLooper());
                }
            }
        }
    }

    public static LoginHandler getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("LoginHandler not initialized");
        }
        return sInstance;
    }

    public static LoginState getLoginState() {
        return sInstance.mLoginState;
    }

    public static void setStartState() {
        sInstance.mLoginState = LoginState.STARTED;
    }

    /**
     * obj carries the Activity; only the binding, code-fetch and laptop-jump commands cast it, and
     * the other commands ignore it.
     */
    public static void sendMsgWithActivity(Activity context, int what) {
        Message msg = Message.obtain();
        msg.what = what;
        msg.obj = context;
        sInstance.sendMessage(msg);
    }

    @Override
    public void handleMessage(@NonNull Message msg) {
        // Each case first sets the state the step begins from, so a failed step leaves the flow at
        // that state. Messages are handled one at a time, so steps never overlap.
        switch (msg.what) {
            case CMD_CHECK_PRIVACY_POLICY:
                mLoginState = LoginState.STARTED;
                checkPrivacyPolicy();
                break;
            case CMD_UPDATE_PRIVACY_POLICY:
                mLoginState = LoginState.STARTED;
                updatePrivacyPolicy();
                break;
            case CMD_CHECK_APP_VERSION:
                mLoginState = LoginState.PRIVACY_POLICY_CHECKED;
                checkAppVersion();
                break;
            case CMD_AUTH_MI_ACCOUNT:
                mLoginState = LoginState.APP_VERSION_CHECKED;
                authMiAccount();
                break;
            case CMD_BINDING_DEVICE:
                mLoginState = LoginState.ACCOUNT_AUTHED;
                bindingDevice((Activity) msg.obj);
                break;
            case CMD_GET_RANDOM_CODE:
                mLoginState = LoginState.DEVICE_BOUND;
                getRandomCode((Activity) msg.obj);
                break;
            case CMD_DELETE_ACCOUNT:
                mLoginState = LoginState.STARTED;
                deleteAccount();
                break;
            case CMD_JUMP_LAPTOP:
                mLoginState = LoginState.DEVICE_BOUND;
                jumpToLaptop((Activity) msg.obj);
                break;
        }
    }


    /**
     * Trades the signed-in account's service token for the app server's token, as the guide does,
     * and reports on EVENT_MI_ACCOUNT_AUTHED: no account needs a login, a refused token has
     * expired, and any other failure restarts the flow.
     */
    private void authMiAccount() {
        Account account = XiaomiAccountManager.get(mContext).getXiaomiAccount();
        if (account == null) {
            ElegantBus.getDefault(EVENT_MI_ACCOUNT_AUTHED, Integer.class).post(EXTRA_AUTH_FAILED_LOGIN);
            return;
        }
        Pair<Integer, OauthBean> pair = MiAccountApi.syncGetSSOCallback(0);
        if (pair.first != 200 || pair.second == null) {
            ElegantBus.getDefault(EVENT_MI_ACCOUNT_AUTHED, Integer.class)
                    .post(pair.first == 401 ? EXTRA_AUTH_FAILED_EXPIRE : EXTRA_AUTH_FAILED_RESTART);
            return;
        }
        // Settings are saved before the state advances and success is posted, so a listener
        // reacting to the event already sees the new token and user name.
        MijiaHelper.checkServiceToken(mContext, true);
        mConfig.setUserName(XiaomiAccountManager.get(mContext).getUserData(account, "acc_user_name"));
        mConfig.setFirstInstall(false);
        mConfig.setToken(pair.second.token);
        mLoginState = LoginState.ACCOUNT_AUTHED;
        ElegantBus.getDefault(EVENT_MI_ACCOUNT_AUTHED, Integer.class).post(EXTRA_AUTH_SUCCESS);
    }

    private void deleteAccount() {
        // Runs asynchronously, so this handler is free before the server answers. The result
        // arrives only through EVENT_DELETE_ACCOUNT, carrying a success or fail code.
        MiAccountApi.asyncDelAccount(new OkHttpHelper.IResultCallback() {
            @Override
            public void onSuccessful(Call call, Response response) {
                GLog.i(TAG, "del account success");
                ElegantBus.getDefault(EVENT_DELETE_ACCOUNT, DelAccountSuccessEvent.class).post(new DelAccountSuccessEvent(DelAccountSuccessEvent.DEL_ACCOUNT_SUCCESS));
            }

            @Override
            public void onFailure(Call call, String errorInfo) {
                ElegantBus.getDefault(EVENT_DELETE_ACCOUNT, DelAccountSuccessEvent.class).post(new DelAccountSuccessEvent(DelAccountSuccessEvent.DEL_ACCOUNT_FAIL));
            }


        });
    }

    /**
     * Fetches the current policy version and compares it with the stored agreement log. Only a
     * matching version code advances the state and posts EXTRA_SUCCESS. A null reply or no stored
     * log posts EXTRA_FAILED, and a non-200 code posts EXTRA_SERVER_ERROR.
     */
    private void checkPrivacyPolicy() {

        Pair<Integer, PrivacyVersionBean> response = MiAccountApi.syncGetPrivacyVersion();
        if (hasError(response.first)) {
            GLog.e(TAG, "checkPrivacyPolicy error");
            ElegantBus.getDefault(EVENT_PRIVACY_POLICY_CHECKED, Integer.class).post(EXTRA_SERVER_ERROR);
            return;
        }
        PrivacyVersionBean responseData = response.second;
        PrivacyAgreementLog privacyAgreementLog = mConfig.getPrivacyAgreementLog();


        if ((responseData != null) && (privacyAgreementLog != null) && Objects.equals(responseData.getVersionCode(), privacyAgreementLog.getPrivacyVersionCode())) {
            mLoginState = LoginState.PRIVACY_POLICY_CHECKED;
            ElegantBus.getDefault(EVENT_PRIVACY_POLICY_CHECKED, Integer.class).post(EXTRA_SUCCESS);

        } else {
            ElegantBus.getDefault(EVENT_PRIVACY_POLICY_CHECKED, Integer.class).post(EXTRA_FAILED);
        }
    }

    /**
     * Records agreement to the server's current policy: the new log is saved with the upload flag
     * set, then uploaded right away only if a user id is known. Otherwise, or if the upload
     * returns a non-200 code, bindingDevice retries it later. Success is posted whether or not the
     * upload went through.
     */
    private void updatePrivacyPolicy() {
        Pair<Integer, PrivacyVersionBean> response = MiAccountApi.syncGetPrivacyVersion();
        if (hasError(response.first)) {
            GLog.e(TAG, "updatePrivacyPolicy error");
            ElegantBus.getDefault(EVENT_PRIVACY_POLICY_CHECKED, Integer.class).post(EXTRA_SERVER_ERROR);
            return;
        }
        PrivacyVersionBean privacyVersion = response.second;
        if (privacyVersion == null) {
            ElegantBus.getDefault(EVENT_PRIVACY_POLICY_CHECKED, Integer.class).post(EXTRA_FAILED);
            return;
        }
        PrivacyAgreementLog log = new PrivacyAgreementLog();
        log.setPrivacyName(privacyVersion.getPrivacyName());
        log.setPrivacyVersion(privacyVersion.getPrivacyVersion());
        log.setPrivacyVersionCode(privacyVersion.getVersionCode());
        log.setPackageId(mContext.getPackageName());

        mConfig.setNeedPostPrivacyAgreement(true);
        mConfig.setPrivacyAgreementLog(log);

        if (!TextUtils.isEmpty(mConfig.getUserId())) {
            log.setMiOpenid(mConfig.getUserId());
            log.setUniqid(mConfig.getDeviceUniqueId());
            Pair<Integer, PrivacyAgreementLog> postPrivacyAgreement = MiAccountApi.syncPostPrivacyAgreementLog(log);
            if (postPrivacyAgreement.first == 200) {
                mConfig.setNeedPostPrivacyAgreement(false);
            }
        }
        mLoginState = LoginState.PRIVACY_POLICY_CHECKED;
        ElegantBus.getDefault(EVENT_PRIVACY_POLICY_CHECKED, Integer.class).post(EXTRA_SUCCESS);

    }

    /**
     * Delegates the check to the update SDK with its own popup turned off. The listener, replaced
     * on each call, forwards the UpdateResponse on EVENT_APP_VERSION_CHECKED. The state stays at
     * PRIVACY_POLICY_CHECKED, since this method does not advance it.
     */
    private void checkAppVersion() {
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
        XiaomiUpdateAgent.setUpdateListener((updateStatus, updateInfo) -> ElegantBus.getDefault(EVENT_APP_VERSION_CHECKED, UpdateResponse.class).post(updateInfo));
        XiaomiUpdateAgent.update(MiApp.getAppContext(), false);
        MijiaHelper.checkServiceToken(MiApp.getAppContext(), false);
    }

    private void bindingDevice(Activity activity) {
        // Uploads a privacy log left pending by updatePrivacyPolicy, now that the user id is set.
        // A non-200 result keeps the flag, so the next binding tries again.
        if (mConfig.needPostPrivacyAgreement()) {
            PrivacyAgreementLog log = mConfig.getPrivacyAgreementLog();
            log.setMiOpenid(mConfig.getUserId());
            log.setUniqid(mConfig.getDeviceUniqueId());
            Pair<Integer, PrivacyAgreementLog> postPrivacyAgreement = MiAccountApi.syncPostPrivacyAgreementLog(log);
            if (postPrivacyAgreement.first == 200) {
                mConfig.setNeedPostPrivacyAgreement(false);
            }
        }
        Pair<Integer, List<DeviceBean>> deviceResponse = MiAccountApi.syncGetDeviceBound();
        if (deviceResponse.first != 200) {
            ElegantBus.getDefault(EVENT_DEVICE_BOUND, Integer.class).post(EXTRA_FAILED);
            return;
        }

        List<DeviceBean> devices = deviceResponse.second;
        // Assigned before branching so that boundSuccess and the rebind dialog read the fresh
        // snapshot.
        mBoundInfo = getDeviceBoundInfo(devices);

        // 未绑定，直接绑定当前设备
        if (mBoundInfo.padBound == DeviceBoundInfo.PAD_BOUND_UNBOUND) {
            if (!(MiAccountApi.syncPostDeviceBind(false))) {
                ElegantBus.getDefault(EVENT_DEVICE_BOUND, Integer.class).post(EXTRA_FAILED);
                return;
            }
            boundSuccess();
        } else if (mBoundInfo.padBound == DeviceBoundInfo.PAD_BOUND_CURRENT) {
            // 绑定为当前设备
            // 设备名称不一致时更新名称
            if (!Objects.equals(mConfig.getDeviceName(), mBoundInfo.boundPadName)) {
                MiAccountApi.syncPutDeviceName();
            }
            boundSuccess();
        } else if (mBoundInfo.padBound == DeviceBoundInfo.PAD_BOUND_OTHER) {
            // 绑定为其他设备, 弹窗提示
            // 检测下当前页面状态
            new Handler(Looper.getMainLooper()).post(() -> {
                showRebindConfirmDialog(activity, mBoundInfo.boundPadName, (dialog, which) -> {
                    post(() -> {
                        if (!(MiAccountApi.syncPostDeviceBind(true))) {
                            ElegantBus.getDefault(EVENT_DEVICE_BOUND, Integer.class).post(EXTRA_FAILED);
                            return;
                        }
                        GLog.i(TAG, "rebind success..");
                        boundSuccess();
                    });
                }, (dialog, which) -> {
                    ElegantBus.getDefault(EVENT_DEVICE_BOUND, Integer.class).post(EXTRA_FAILED);
                });
            });
        }
    }

    /**
     * 从后台获取的设备列表中，解析绑定的pc的相关信息
     *
     * @param devices 设备列表
     * @return 绑定的pc的相关信息
     */
    private DeviceBoundInfo getDeviceBoundInfo(List<DeviceBean> devices) {

        // Starts from the defaults: padBound UNBOUND, pcBound false and pcCharging true; an empty
        // list returns these unchanged.
        DeviceBoundInfo response = new DeviceBoundInfo();


        if (devices.isEmpty()) {
            return response;
        }

        // Later entries of the same kind overwrite earlier ones. Example: a PC with isOnline 1
        // plus a tablet whose uniqid differs from this device give pcBound true, pcOnline true and
        // padBound PAD_BOUND_OTHER, with that tablet's name.
        for (DeviceBean device : devices) {
            if (device.deviceType == Constant.DEVICE_TYPE_PC) {
                // pc
                response.pcBound = true;
                response.pcOnline = device.isOnline == 1;
                response.pcRdpEnabled = device.enableRemoteCtrl;
                response.sn = device.sn;
                response.did = device.did;
            } else {
                // pad
                if (mConfig.getDeviceUniqueId().equals(device.uniqid)) {
                    response.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
                } else {
                    response.padBound = DeviceBoundInfo.PAD_BOUND_OTHER;
                }
                response.boundPadName = device.deviceName;
            }
        }
        return response;
    }

    /**
     * Checks the user's device list from MijiaHelper against the bound info. A match sets the
     * support flag and posts EXTRA_SUCCESS on EVENT_LAPTOP_MATCH, leaving the state and pad fields
     * unchanged. Otherwise this tablet is now the bound one, so its local name is recorded before
     * DEVICE_BOUND is set and success is posted.
     */
    private void boundSuccess() {
        ArrayList<Device> devices = MijiaHelper.syncGetUserDeviceList();
        boolean matched = MijiaHelper.isMatchLaptopDevice(mBoundInfo, devices);
        ApplicationConfig.getInstance().setSupportMiIOT(matched);
        if (matched) {
            ElegantBus.getDefault(EVENT_LAPTOP_MATCH, Integer.class).post(EXTRA_SUCCESS);
            return;
        }
        mBoundInfo.padBound = DeviceBoundInfo.PAD_BOUND_CURRENT;
        mBoundInfo.boundPadName = mConfig.getDeviceName();
        mLoginState = LoginState.DEVICE_BOUND;
        ElegantBus.getDefault(EVENT_DEVICE_BOUND, Integer.class).post(EXTRA_SUCCESS);
    }

    private void showRebindConfirmDialog(Activity activity, String padName,
                                         DialogInterface.OnClickListener positiveClick,
                                         DialogInterface.OnClickListener negativeClick) {
        // If the activity is missing, finishing or destroyed, the dialog is not shown, so neither
        // button callback runs.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        String content = activity.getString(R.string.rebind_content, padName);
        SpannableString spannableString = new SpannableString(content);
        // Colors the first occurrence of padName in the message. For a name of length 5 found at
        // index 12, the span covers 12 to 17.
        int startIndex = content.indexOf(padName);
        int endIndex = startIndex + padName.length();
        //设置字体颜色
        spannableString.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.theme_color)),
                startIndex, endIndex, 0);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(spannableString)
                .setPositiveButton(activity.getString(R.string.agreed), positiveClick)
                .setNegativeButton(activity.getString(R.string.cancel), negativeClick)
                .create();
        // Not cancelable, so closing the dialog takes a button press, which runs that button's
        // callback.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 登录总流程的终点，会打开{@link RemoteControlActivity}
     *
     * @param activity 当前的activity
     */
    private void getRandomCode(Activity activity) {
        // A non-200 result clears the stored token and reports failure on EVENT_DEVICE_BOUND,
        // since this step has no event of its own.
        Pair<Integer, DeviceCodeBean> response = MiAccountApi.syncGetDeviceCode(mConfig.getDeviceUniqueId());
        if (response.first != 200) {
            mConfig.setToken("");
            ElegantBus.getDefault(EVENT_DEVICE_BOUND, Integer.class).post(EXTRA_FAILED);
            return;
        }
        DeviceCodeBean codeResponse = response.second;
        mConfig.setRandomCode(codeResponse.code);
        mConfig.setCert(codeResponse.cert);
        mConfig.setKey(codeResponse.key);

        // A missing or empty token in the reply keeps the current one.
        if (codeResponse.token != null && !codeResponse.token.isEmpty()) {
            mConfig.setToken(codeResponse.token);
        }

        // A bound PC that is offline gets a push request before the control screen opens.
        if (mBoundInfo.pcBound && !mBoundInfo.pcOnline) {
            MiAccountApi.syncPostAzurePush();
        }


        mLoginState = LoginState.RANDOM_CODE_GET;

        // Runs on this handler thread, unlike jumpToLaptop, which starts its screen through
        // MainThreadUtils.
        RemoteControlActivity.startRemoteControlActivity(activity, mBoundInfo);
        activity.finish();
    }

    private void jumpToLaptop(Activity activity) {
        // Returns silently for a missing or closing activity; no event is posted.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        MainThreadUtils.runOnUiThread(() -> {
            LaptopControlActivity.startLaptopControlActivity(activity, mBoundInfo);
            activity.finish();
        });
    }

    /**
     * Maps a response code to an error flag: 200 passes, -1 logs that the network is unavailable,
     * and any other code logs a server error.
     */
    private boolean hasError(int code) {
        switch (code) {
            case 200:
                return false;
            case -1:
                GLog.e(TAG, "network unavailable");
                return true;
            default:
                GLog.e(TAG, "server error: " + code);
                return true;
        }
    }

    /**
     * Flow stages in the order the commands reach them. handleMessage and the steps above set
     * these, and setStartState also restores STARTED.
     */
    public enum LoginState {
        STARTED,
        PRIVACY_POLICY_CHECKED,
        APP_VERSION_CHECKED,
        ACCOUNT_AUTHED,
        DEVICE_BOUND,
        RANDOM_CODE_GET
    }
}
