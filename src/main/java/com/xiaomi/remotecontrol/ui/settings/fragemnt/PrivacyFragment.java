/*
 * Shows the privacy and account screen, with permission status rows, a privacy-policy web page,
 * and sign-out and account-cancellation dialogs. Sign-out and cancellation both end in
 * deleteAccount, which sends CMD_DELETE_ACCOUNT through LoginHandler. The outcome comes back on
 * the delete_account bus channel observed in onCreate, whose handler clears local state and quits.
 * onStart refreshes the two status labels each time the screen becomes visible, so returning from
 * the system permission editor updates them.
 */
package com.xiaomi.remotecontrol.ui.settings.fragemnt;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.melrino.mipad.R;
import com.melrino.mipad.event.DelAccountSuccessEvent;
import com.smarthome.core.SmartHomeSDK;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.ui.settings.WebViewActivity;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class PrivacyFragment extends Fragment {
    private static final String TAG = "SettingPrivacyFragment";
    View logOut;
    View privacyCancel;
    TextView tvPrivacyShortCut;
    TextView tvFilesStatus;

    /**
     * These flags choose which dialog showDialogs builds; cancellation passes through two dialogs,
     * PRIVACY_CANCEL_FLAG and then CONFIRM_FLAG.
     */
    private static final int LOG_OUT_FLAG = 1;
    private static final int PRIVACY_CANCEL_FLAG = 2;
    private static final int CONFIRM_FLAG = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View inflate = inflater.inflate(R.layout.fragment_provity, container, false);
        tvPrivacyShortCut = inflate.findViewById(R.id.tvShortCutStatus);
        tvFilesStatus = inflate.findViewById(R.id.tvFilesStatus);
        logOut = inflate.findViewById(R.id.logOut);
        logOut.setOnClickListener((v) -> {
            showDialogs(LOG_OUT_FLAG);
        });
        inflate.findViewById(R.id.lly_privacy).setOnClickListener((v) -> {
            Intent skip2Privacy = new Intent(getActivity(), WebViewActivity.class);
            // The policy page URL is the app base URL with /privacy/ appended, shown in
            // WebViewActivity under the given title.
            skip2Privacy.putExtra("WEB_URL", MiApp.getBaseUrl()+"/privacy/");
            skip2Privacy.putExtra("title", getString(R.string.privacy_provisions));
            startActivity(skip2Privacy);
        });
        inflate.findViewById(R.id.llyShortCut).setOnClickListener((v) -> toPermissionSetting());
        // Asks for all-files access. If it is granted in full, or denied with never set, the
        // permission editor opens; a partial grant or an ordinary denial does nothing.
        inflate.findViewById(R.id.llyFiles).setOnClickListener((v) -> XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        if (all) {
                            toPermissionSetting();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            toPermissionSetting();
                        }
                    }
                }));
        inflate.findViewById(R.id.llyCut).setOnClickListener((v) -> toPermissionSetting());
        privacyCancel = inflate.findViewById(R.id.tvPrivacyCancel);
        // Starts the two-step cancellation flow.
        privacyCancel.setOnClickListener((v) -> {
            showDialogs(PRIVACY_CANCEL_FLAG);
        });
        return inflate;
    }

    private void deleteAccount() {
        // With no host activity there is nothing to send the command with, so the request is
        // dropped silently.
        if (getActivity() == null) {
            return;
        }
        // The result is not returned here; it arrives later as a DelAccountSuccessEvent on the
        // delete_account channel.
        LoginHandler.sendMsgWithActivity(getActivity(), LoginHandler.CMD_DELETE_ACCOUNT);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only result 1 is acted on, and other results are ignored. The logout is sent, then local
        // config is cleared and the smart-home SDK signed out, then the app quits. Quitting is
        // skipped if the fragment is detached, but the other steps still run.
        ElegantBus.getDefault("delete_account", DelAccountSuccessEvent.class)
                .observe(this, new ObserverWrapper<DelAccountSuccessEvent>() {
                    @Override
                    public void onChanged(@Nullable final DelAccountSuccessEvent data) {
                        if (data != null && DelAccountSuccessEvent.DEL_ACCOUNT_SUCCESS == data.getResult()) {
                            GLog.i(TAG, "del account success");
                            ConnectionStateManager.getInstance().sendLogout();
                            ApplicationConfig.getInstance().clearAll();
                            SmartHomeSDK.INSTANCE.onLogoutSuccess();
                            if (getActivity() != null) {
                                DeviceUtil.quitAppFromRunningState(getActivity());
                            }
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any reflection failure is rethrown as a RuntimeException out of onStart.
        try {
            checkShortCutPermission();
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException e) {
            throw new RuntimeException(e);
        }

        // Reads the grant fresh each time, so the label follows changes made outside the app.
        if (XXPermissions.isGranted(getActivity(), "android.permission.MANAGE_EXTERNAL_STORAGE")) {
            tvFilesStatus.setText(R.string.enabled);
        } else {
            tvFilesStatus.setText(R.string.turn_it_on);
        }
    }

    private void toPermissionSetting() {
        // Every exception is caught and logged, so a device without this editor activity, or a
        // detached fragment, leaves the screen as it was.
        try {
            Intent localIntent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            localIntent.putExtra("extra_pkgname", getActivity().getPackageName());
            localIntent.setComponent(new ComponentName("com.miui.securitycenter",
                    "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            startActivity(localIntent);
        } catch (Exception e) {
            GLog.w(TAG, "toPermissionSetting", e);
        }
    }

    // Queries the app op 10017 through the hidden AppOpsManager.checkOpNoThrow
    private void checkShortCutPermission() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        // Reads the host activity without a null check, so this must run while the fragment is
        // attached, as it does from onStart.
        AppOpsManager appOpsManager = getActivity().getSystemService(AppOpsManager.class);
        String currentPack = getActivity().getPackageName();
        int currentUid = getActivity().getApplicationInfo().uid;
        // checkOpNoThrow is looked up by reflection with an (int, int, String) signature: op code,
        // uid, package.
        Method checkOpNoThrow = Class.forName(AppOpsManager.class.getName())
                .getDeclaredMethod("checkOpNoThrow", int.class, int.class, String.class);
        Integer invoke = (Integer) checkOpNoThrow.invoke(appOpsManager, 10017, currentUid, currentPack);
        // A null result becomes -1. Only 0, which is AppOpsManager.MODE_ALLOWED, shows enabled;
        // every other mode shows the turn-on text.
        int state = invoke == null ? -1 : invoke.intValue();
        if (state == 0) {
            tvPrivacyShortCut.setText(getString(R.string.enabled));
        } else {
            tvPrivacyShortCut.setText(getString(R.string.turn_it_on));
        }
    }

    private void showDialogs(int flag) {
        String title = "";
        String message = "";
        DialogInterface.OnClickListener positiveListener = null;
        // Each case fills in the title, message and positive action. An unknown flag leaves empty
        // strings and a null listener, so the positive button only closes the dialog.
        switch (flag) {
            case PRIVACY_CANCEL_FLAG: {
                // 申请注销
                title = getString(R.string.privacy_cancel_button);
                message = getString(R.string.privacy_cancel_content);
                // Confirming the first cancellation dialog opens the second one instead of acting.
                positiveListener = (dialog, which) -> {
                    showDialogs(CONFIRM_FLAG);
                };
                break;
            }
            case LOG_OUT_FLAG: {
                // 退出登录
                title = getString(R.string.out_bind);
                message = getString(R.string.out_bind_text);
                // Sign-out uses the same delete-account command as cancellation.
                positiveListener = (dialog, which) -> {
                    deleteAccount();
                };
                break;
            }
            case CONFIRM_FLAG: {
                // 确定注销
                title = getString(R.string.privacy_cancel_sure);
                message = getString(R.string.privacy_cancel_content_2);
                positiveListener = (dialog, which) -> {
                    deleteAccount();
                };
            }
        }

        // getActivity serves as the dialog context, so this runs only from clicks made while the
        // fragment is attached.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.determine), positiveListener)
                .setNegativeButton(getString(R.string.cancel), null)
                .create();
        alertDialog.show();
    }
}
