/*
 * Builds the privacy screen, where the user can read the privacy terms, open the system permission
 * editor, and unbind or cancel the account. One AlertDialog.Builder created in onCreateView is
 * reused by every confirmation, and each click resets its title, message and buttons before
 * create, so miSignOutDialog holds the last dialog built. onStart refreshes two status labels each
 * time the screen becomes visible: the shortcut permission on MIUI, read through a reflective
 * app-ops check, and all-files access.
 */
package com.melrino.mipad.activity.setting;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.WebViewActivity;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.obmerex.utils.DeviceUtils;
import com.obmerex.utils.LogUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class SettingPrivacyFragment extends Fragment {
    View btnBack;
    View logOut;
    View privacyCancel;
    TextView tvPrivacyShortCut;
    TextView tvFilesStatus;
    AlertDialog miSignOutDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_provity, container, false);
        // Shared by the unbind and privacy-cancel flows; each use sets the title, message and both
        // buttons again, because the builder keeps whatever the previous dialog left.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());

        btnBack = view.findViewById(R.id.btn_back);
        tvPrivacyShortCut = view.findViewById(R.id.tvShortCutStatus);
        tvFilesStatus = view.findViewById(R.id.tvFilesStatus);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        logOut = view.findViewById(R.id.logOut);
        logOut.setOnClickListener(view1 -> {
            builder.setTitle(R.string.out_bind);
            builder.setMessage(R.string.out_bind_text);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.setPositiveButton(R.string.determine, (dialog, which) -> {
                // Both account-removal confirmations end the same way: close this activity, then
                // call MiOkGoHelper.delAccount.
                requireActivity().finish();
                MiOkGoHelper.delAccount();
            });
            miSignOutDialog = builder.create();
            miSignOutDialog.show();
        });

        view.findViewById(R.id.lly_privacy).setOnClickListener(view1 -> {
            Intent intent = new Intent(getActivity(), WebViewActivity.class);
            intent.putExtra("WEB_URL","https://remote.example/privacy/");
            intent.putExtra("title", getString(R.string.privacy_provisions));
            startActivity(intent);
        });

        view.findViewById(R.id.llyShortCut).setOnClickListener(view1 -> {
            toPermissionSetting();
        });

        view.findViewById(R.id.llyFiles).setOnClickListener(view1 -> {
            // Requests all-files access. The permission editor opens only when every requested
            // permission is granted, or when the denial is permanent; a plain denial leaves the
            // user on this screen.
            XXPermissions.with(this)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE).request(new OnPermissionCallback() {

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
                    });

        });

        // Like the shortcut row, this row opens the permission editor directly without requesting
        // anything first.
        view.findViewById(R.id.llyCut).setOnClickListener(view1 -> {
            toPermissionSetting();
        });

        privacyCancel = view.findViewById(R.id.tvPrivacyCancel);
        privacyCancel.setOnClickListener(view1 -> {
            builder.setTitle(R.string.privacy_cancel_button);
            builder.setMessage(R.string.privacy_cancel_content);
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> {
                dialog.dismiss();
            });
            // The first positive button turns the same builder into a second, final confirmation;
            // only that second dialog deletes the account, so cancelling takes two confirmations.
            builder.setPositiveButton(R.string.determine, (dialog, which) -> {
                dialog.dismiss();
                builder.setTitle(R.string.privacy_cancel_sure);
                builder.setMessage(R.string.privacy_cancel_content_2);
                builder.setNegativeButton(R.string.cancel, (dialog1, which1) -> {
                    dialog1.dismiss();

                });
                builder.setPositiveButton(R.string.determine, (dialog12, which12) -> {
                    requireActivity().finish();
                    MiOkGoHelper.delAccount();
                });
                // Overwrites the field with the second dialog; the first one was dismissed just
                // above.
                miSignOutDialog = builder.create();
                miSignOutDialog.show();
            });
            miSignOutDialog = builder.create();
            miSignOutDialog.show();
        });
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The shortcut check runs only on MIUI; on other systems tvPrivacyShortCut keeps whatever
        // text the layout gives it.
        if (DeviceUtils.isMIUI()) {
            try {
                checkShortCutPermission();
            } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                     IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        // Read again on each onStart, so the label updates after the user returns from the system
        // settings.
        boolean isAndroid11Granted = XXPermissions.isGranted( getActivity(), Permission.MANAGE_EXTERNAL_STORAGE);
        if(isAndroid11Granted){
            tvFilesStatus.setText(R.string.enabled);
        }else{
            tvFilesStatus.setText(R.string.turn_it_on);
        }

    }

    private void toPermissionSetting() {
        try {
            // Targets the security center's permission editor for this package. If starting it
            // throws, for example because that activity does not exist, the exception is logged
            // and the tap has no effect.
            Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
            intent.putExtra("extra_pkgname", getActivity().getPackageName());
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity"));
            startActivity(intent);
        } catch (Exception e) {
            LogUtils.d("jumpSettings 小米应用权限 Exception:" + e.getMessage());
            e.printStackTrace();
        }
    }

    private void checkShortCutPermission() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        AppOpsManager appOpsManager = (AppOpsManager) getActivity().getSystemService(Context.APP_OPS_SERVICE);
        Class whiteListClass = Class.forName(AppOpsManager.class.getName());
        // The checkOpNoThrow overload that takes an int op code is not in the public SDK, so it is
        // reached through reflection and called with op code, uid and package.
        Method checkOpNoThrowMethod = whiteListClass.getDeclaredMethod("checkOpNoThrow", new Class[]{Integer.TYPE, Integer.TYPE, String.class});
        String pkgName = getActivity().getPackageName();
        int uid = getActivity().getApplicationInfo().uid;
        // MIUI app-op code for creating desktop shortcuts
        int Lollipop = 10017;
        int result = (int) checkOpNoThrowMethod.invoke(appOpsManager, new Object[]{Integer.valueOf(Lollipop), Integer.valueOf(uid), pkgName});
        // MODE_ALLOWED shows enabled; any other mode, such as ignored or default, shows the
        // turn-on prompt.
        if (result == AppOpsManager.MODE_ALLOWED) {
            tvPrivacyShortCut.setText(getString(R.string.enabled));
        } else {
            tvPrivacyShortCut.setText(getString(R.string.turn_it_on));
        }
    }
}
