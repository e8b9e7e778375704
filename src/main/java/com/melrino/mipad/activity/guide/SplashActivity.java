/*
 * Startup screen that checks for an app update and then walks the login stages before finishing.
 * onStart registers for events, shows the version label and asks the update agent to check. A
 * newer version opens a dialog that cannot be dismissed, and any other status calls startConnect.
 * startConnect calls launch directly when the prepare stage has already passed; otherwise it
 * delays on MIUI devices, or elsewhere first requires all-files storage permission and enables
 * disk logging once it is granted. launch runs the prepare stage, records any shortcut parameters,
 * then runs binding, finishing on success and falling back to LoginActivity on error.
 */
package com.melrino.mipad.activity.guide;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.widget.TextView;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.Permission;
import com.hjq.permissions.XXPermissions;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.BaseActivity;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.activity.LoginActivity;
import com.melrino.mipad.activity.LoginPresenter;
import com.melrino.mipad.data.ShortcutSingleton;
import com.melrino.mipad.data.entity.Shortcuts;
import com.melrino.mipad.event.OkGoConnectFailedEvent;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.melrino.mipad.service.BusinessService;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.melrino.mipad.widget.MiUpdateDialog;
import com.orhanobut.logger.DiskLogAdapter;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.DeviceUtils;
import com.obmerex.utils.SharedPreferenceUtils;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.util.List;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashActivity extends BaseActivity
{
    /**
     * Request code checked in onActivityResult, where result 100 from the privacy screen closes
     * this screen as well.
     */
    public static final int ACTVITY_RESULT_PRIVACY_CHECK =0;
    TextView textView;
    AlertDialog miCheckUpdate;
    @Override
    public void initView()
    {
        textView = findViewById(R.id.tv_version);
        // Dimension resources are resolved to pixels for the current density before being applied
        // as padding.
        int paddingLeft = getResources().getDimensionPixelSize(R.dimen.padding_10);
        int paddingTop = getResources().getDimensionPixelSize(R.dimen.padding_2);
        int paddingRight = getResources().getDimensionPixelSize(R.dimen.padding_10);
        int paddingBottom = getResources().getDimensionPixelSize(R.dimen.padding_2);
        textView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    /**
     * Reads shortcut extras only when the action is "ACTION_SHORTCUT" and a name is present; the
     * id defaults to 0 when absent. Both branches set the same two fields.
     */
    private void setupShortcutLaunch()
    {
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("ACTION_SHORTCUT")) {
                Logger.d("SC +++++ lib api ACTION_SHORTCUT");
                int id = intent.getIntExtra("id", 0);
                String name = intent.getStringExtra("name");
                String path = intent.getStringExtra("path");
                if (name != null) {
                    Shortcuts scParameter = new Shortcuts();
                    scParameter.setId(id);
                    if (DeviceUtils.isMIUI()) {
                        scParameter.setScPath(path);
                        scParameter.setScName(name);
                    } else {
                        scParameter.setScName(name);
                        scParameter.setScPath(path);
                    }
                    // Stored in the singleton so the shortcut target can be picked up after login.
                    ShortcutSingleton.getInstance().setShortcutParameter(scParameter);
                }
            }
        }
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode)
    {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        String versionName = "V4.3.4";
        textView.setText(versionName);
        // Automatic popup is off so the listener below decides what to show.
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
        XiaomiUpdateAgent.setUpdateListener((updateStatus, response) -> {
            // 0: a newer version is available
            if (updateStatus == 0) {
                // The dialog is built once and reused if the listener fires again.
                if (miCheckUpdate == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);  // 创建AlertDialog构建器
                    builder.setTitle(com.melrino.mipad.R.string.find_new_version);
                    builder.setMessage(response.updateLog);
                    // 设置对话框按钮点击事件
                    builder.setNegativeButton(com.melrino.mipad.R.string.reject, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();  // 取消对话框
                            // Rejecting the update closes the splash, so the login stages never
                            // start.
                            finish();
                        }
                    });
                    builder.setPositiveButton(com.melrino.mipad.R.string.update_immediately, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the app's store page through an ACTION_VIEW intent with the
                            // browsable category.
                            Uri uri = Uri.parse("market://details?id=com.melrino.mipad&ref=browser&startDownload=true");
                            Intent intentTpMarket = new Intent(Intent.ACTION_VIEW, uri);  // 打开小米应用市场
                            intentTpMarket.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(intentTpMarket);
                        }
                    });
                    miCheckUpdate = builder.create();  // 创建对话框对象
                }
                // The dialog cannot be closed by touching outside or pressing back, so the user
                // must choose one of the two buttons.
                miCheckUpdate.setCanceledOnTouchOutside(false);
                miCheckUpdate.setCancelable(false);
                miCheckUpdate.show();
                // The new version code and name are saved under MiUpdateDialog's keys for later
                // comparison.
                SharedPreferenceUtils.putInt(MiUpdateDialog.newVersionCodeKey, response.versionCode);
                SharedPreferenceUtils.putString(MiUpdateDialog.newVersionKey, response.versionName);
            } else {
                // Any status other than 0, including no update or a failed check, continues to the
                // login stages.
                startConnect();
            }
        });
        XiaomiUpdateAgent.update(this, false);
    }
    private void startConnect() {
        if (LoginPresenter.getInstance().isStagePreparePassed()) {
            launch();
        } else {
            if (DeviceUtils.isMIUI()) {
                // Uses a Handler on the calling thread's looper. The delay is 1000 ms on a first
                // install and 1 ms otherwise.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        launch();
                    }
                }, GlobalConfig.getInstance().isFirstInstall() ? 1000 : 1);
            } else {
                if (XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) {
                    // The flag keeps the disk log adapter from being added again if startConnect
                    // runs more than once.
                    if (!Logger.hasFileLogger) {
                        Logger.addLogAdapter(new DiskLogAdapter());
                        Logger.hasFileLogger = true;
                    }
                    launch();
                } else {
                    XXPermissions.with(this)
                            .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                            .request(new OnPermissionCallback() {
                                @Override
                                public void onGranted(List<String> permissions, boolean all) {
                                    if (!Logger.hasFileLogger) {
                                        Logger.addLogAdapter(new DiskLogAdapter());
                                        Logger.hasFileLogger = true;
                                    }
                                    launch();
                                }

                                // On denial nothing happens, so the splash stays open without
                                // launching.
                                @Override
                                public void onDenied(List<String> permissions, boolean never) {
                                }
                            });
                }
            }
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Public so the binding error path can call it again. A "recheckPrivacy" error restarts from
     * the prepare stage.
     */
    public void launch() {
        LoginPresenter.getInstance().loginStagePrepare( SplashActivity.this, new MiOkGoHelper.CommonCallBack()
        {
            @Override
            public void onOk(Object o) {
                // Shortcut parameters are recorded only after prepare succeeds and before binding
                // starts.
                setupShortcutLaunch();
                LoginPresenter.getInstance().loginStageBinding( SplashActivity.this, new MiOkGoHelper.CommonCallBack() {
                    @Override
                    public void onOk(Object o)
                    {
                        Logger.d("SplashActivity bind ok");
                        finish();
                    }

                    @Override
                    public void onError(Object o)
                    {
                        if ("recheckPrivacy".equals(o)) {
                            launch();
                        } else {
                            // Stops the decoder and the background service before sending the user
                            // to manual login.
                            ServiceConnectionManager.getMyService(BusinessService::stopDecoder);
                            ServiceConnectionManager.stopService(GlobalConfig.getInstance().getCtx());
                            Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                            startActivity(intent);
                            SplashActivity.this.finish();
                        }
                    }
                });
            }

            @Override
            public void onError(Object o) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ACTVITY_RESULT_PRIVACY_CHECK) {
            // Result 100 means the user rejected the privacy terms, so the splash closes too.
            if (resultCode == 100) {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OkGoConnectFailedEvent event) {
        Logger.d("EVENTBUS on " + event.getClass().getSimpleName());
        // Passes true here, where PermissionsActivity passes false for the same notice.
        LoginPresenter.getInstance().showNetworkUnaviable(this, true);

    }
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_splash;
    }

    @Override
    protected void initData()
    {
    }
}
