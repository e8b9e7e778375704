/*
 * Splash entry that drives the startup sequence: privacy check, app version check, account
 * sign-in, device binding, then the next screen. Each step sends a command to the shared
 * LoginHandler, and its answer comes back on an ElegantBus channel observed from onStart to
 * onStop; the observer for one channel sends the command for the next step. The path runs
 * privacy_policy_checked, then app_version_checked, then doLogin and mi_account_authed, then
 * device_bound, which leads to CMD_GET_RANDOM_CODE; laptop_match leads to CMD_JUMP_LAPTOP.
 * Shortcut and share extras from the launching intent are stored in LaunchSingleton first, and
 * sign-in or binding failures end in GuideActivity.
 */
package com.xiaomi.remotecontrol.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.melrino.mipad.R;
import com.xiaomi.market.sdk.UpdateResponse;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.LaunchSingleton;
import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;

import java.util.ArrayList;

import miuix.appcompat.app.AlertDialog;

/********************************
 * 启动页
 ********************************/
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "SplashActivity";

    /**
     * Assigned in onCreate only after the already-started check passes; checkPrivacyPolicyVersion
     * and doLogin read it.
     */
    private ApplicationConfig mAppConfig;

    private final LoginHandler mLoginHandler = LoginHandler.getInstance();

    /**
     * Matched in onActivityResult to recognise the answer from PrivacyPolicyActivity.
     */
    private static final int REQUEST_CODE_PRIVACY_CHECK = 0;

    /**
     * Counts retries after a server error; onStart resets it, so each time the screen becomes
     * visible it gets up to three retries.
     */
    private int mRetryCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the already-started check, so shortcut and share extras are saved even when
        // this instance finishes at once.
        setupLaunchSingleton();
        setContentView(R.layout.activity_splash);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }
        // An intent that only brings an existing task forward, or a splash that is not the task
        // root, means the app is already running; finishing here keeps the sequence from starting
        // twice.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 || !isTaskRoot()) {
            GLog.w(TAG, "wtf? already started");
            finish();
            return;
        }

        mAppConfig = ApplicationConfig.getInstance();
        initView();
        // Without internet access the whole sequence is skipped and the remote control screen
        // opens with an empty DeviceBoundInfo and the flag true.
        if (!DeviceUtil.hasInternetAccess(this)){
            RemoteControlActivity.startRemoteControlActivity(this, new DeviceBoundInfo(), true);
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mRetryCount = 0;
        initMsgBus();
        // Only STARTED begins the sequence; RANDOM_CODE_GET closes the splash, and any other state
        // is only logged while the screen waits for bus events.
        if (LoginHandler.getLoginState() == LoginHandler.LoginState.STARTED) {
            checkPrivacyPolicyVersion();
        } else if (LoginHandler.getLoginState() == LoginHandler.LoginState.RANDOM_CODE_GET) {
            finish();
        } else {
            GLog.v(TAG, "wtf? login state is " + LoginHandler.getLoginState());
        }
    }

    @Override
    protected void onStop() {
        // Removes all five observers added in initMsgBus; channel names and types must match those
        // used there, or an observer would survive and be added again at the next onStart.
        ElegantBus.getDefault("privacy_policy_checked", Integer.class).removeObservers(this);
        ElegantBus.getDefault("app_version_checked", UpdateResponse.class).removeObservers(this);
        ElegantBus.getDefault("mi_account_authed", Integer.class).removeObservers(this);
        ElegantBus.getDefault("device_bound", Integer.class).removeObservers(this);
        ElegantBus.getDefault("laptop_match", Integer.class).removeObservers(this);
        super.onStop();
    }

    private void initView() {
        TextView tvVersion = findViewById(R.id.tv_version);
        tvVersion.setPadding(getResources().getDimensionPixelSize(R.dimen.padding_10),
                getResources().getDimensionPixelSize(R.dimen.padding_2),
                getResources().getDimensionPixelSize(R.dimen.padding_10),
                getResources().getDimensionPixelSize(R.dimen.padding_2));
        // The shown version is fixed text, not read from the installed package.
        tvVersion.setText(String.format("V%s", "5.3.1"));
    }

    private void tryAgain() {
        // Runs on the UI thread because it is called from a bus observer and shows a toast. The
        // count goes 0, 1, 2, 3; a fourth server error sends nothing more and the splash stays as
        // it is.
        runOnUiThread(() -> {
            if (mRetryCount < 3) {
                mRetryCount++;
                Toast.makeText(this, getString(R.string.network_connection_failed_chec), Toast.LENGTH_SHORT).show();
                // This repeats the same CMD_CHECK_PRIVACY_POLICY message that
                // checkPrivacyPolicyVersion sends, one second later.
                mLoginHandler.sendEmptyMessageDelayed(LoginHandler.CMD_CHECK_PRIVACY_POLICY, 1000L);
            }
        });
    }

    private void initMsgBus() {
        // 服务端隐私协议版本检测结果
        ElegantBus.getDefault("privacy_policy_checked", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        // Unboxing a null Integer in the switch would throw, so null is logged and
                        // dropped first.
                        if (result == null) {
                            GLog.w(TAG, "wtf?? result is null");
                        } else {
                            switch (result) {
                                // Success moves on to the app version check, EXTRA_FAILED asks the
                                // user to read the updated policy, and a server error retries the
                                // same check.
                                case LoginHandler.EXTRA_SUCCESS:
                                    mLoginHandler.sendEmptyMessage(LoginHandler.CMD_CHECK_APP_VERSION);
                                    break;
                                case LoginHandler.EXTRA_FAILED:
                                    showPrivacyUpdateDialog();
                                    break;
                                case LoginHandler.EXTRA_SERVER_ERROR:
                                    // 远程查询失败了
                                    tryAgain();
                                    break;
                                default:
                                    GLog.w(TAG, "wtf?? result is " + result);
                                    break;
                            }
                        }
                    }
                });

        ElegantBus.getDefault("app_version_checked", UpdateResponse.class)
                .observe(this, new ObserverWrapper<UpdateResponse>() {
                    @Override
                    public void onChanged(UpdateResponse updateResponse) {
                        if (updateResponse == null) {
                            GLog.w(TAG, "wtf?? updateResponse is null");
                            return;
                        }
                        GLog.d(TAG, "updateResponse: " + updateResponse.versionCode + ", " + updateResponse.versionName + ", " + updateResponse.path + ", " + updateResponse.apkSize + ", " + updateResponse.updateLog);
                        // A versionCode above 531 opens the update dialog, for example 532; 531 or
                        // lower goes on to sign-in.
                        if (531 < updateResponse.versionCode) {
                            showUpdateDialog(updateResponse);
                        } else {
                            doLogin();
                        }
                    }
                });
        ElegantBus.getDefault("mi_account_authed", Integer.class).observe(this, new ObserverWrapper<Integer>() {
            @Override
            public void onChanged(Integer result) {
                if (result == null) {
                    GLog.w(TAG, "EVENT_MI_ACCOUNT_AUTHED result is null");
                    return;
                }
                switch (result) {
                    // Sign-in success starts device binding, EXTRA_AUTH_FAILED_RESTART runs the
                    // sequence again from the privacy check, and a login or expiry failure sends
                    // the user to the guide.
                    case LoginHandler.EXTRA_AUTH_SUCCESS:
                        LoginHandler.sendMsgWithActivity(SplashActivity.this, LoginHandler.CMD_BINDING_DEVICE);
                        break;
                    case LoginHandler.EXTRA_AUTH_FAILED_RESTART:
                        checkPrivacyPolicyVersion();
                        break;
                    case LoginHandler.EXTRA_AUTH_FAILED_LOGIN:
                    case LoginHandler.EXTRA_AUTH_FAILED_EXPIRE:
                        startGuideActivity();
                        break;
                    default:
                        GLog.w(TAG, "EVENT_MI_ACCOUNT_AUTHED unknown result " + result);
                        break;
                }
            }
        });
        ElegantBus.getDefault("device_bound", Integer.class).observe(this, new ObserverWrapper<Integer>() {
            @Override
            public void onChanged(Integer result) {
                if (result == null) {
                    GLog.w(TAG, "EVENT_DEVICE_BOUND result is null");
                    return;
                }
                switch (result) {
                    // Binding success requests the random code; any later answer for that command
                    // is not observed on the channels here.
                    case LoginHandler.EXTRA_SUCCESS:
                        LoginHandler.sendMsgWithActivity(SplashActivity.this, LoginHandler.CMD_GET_RANDOM_CODE);
                        break;
                    case LoginHandler.EXTRA_FAILED:
                        // now start guide activity
                        startGuideActivity();
                        break;
                    default:
                        GLog.w(TAG, "EVENT_DEVICE_BOUND unknown result " + result);
                        break;
                }
            }
        });
        ElegantBus.getDefault("laptop_match", Integer.class).observe(this, new ObserverWrapper<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                if (integer == null) {
                    GLog.w(TAG, "EVENT_LAPTOP_MATCH result is null");
                    return;
                }
                switch (integer) {
                    // Only success is acted on; every other value is logged.
                    case LoginHandler.EXTRA_SUCCESS:
                        LoginHandler.sendMsgWithActivity(SplashActivity.this, LoginHandler.CMD_JUMP_LAPTOP);
                        break;
                    default:
                        GLog.w(TAG, "EVENT_LAPTOP_MATCH unknown result " + integer);
                        break;
                }
            }
        });
    }

    private void checkPrivacyPolicyVersion() {
        // Without a stored agreement log, the privacy screen opens after one second, posted on the
        // shared LoginHandler. Otherwise message CMD_CHECK_PRIVACY_POLICY is sent instead.
        if (mAppConfig.getPrivacyAgreementLog() == null) {
            // The Runnable keeps a reference to this activity until it runs one second later, even
            // if the screen is stopped meanwhile.
            mLoginHandler.postDelayed(this::startPrivacyActivity, 1000L);
        } else {
            mLoginHandler.sendEmptyMessage(LoginHandler.CMD_CHECK_PRIVACY_POLICY);
        }
    }

    private void startPrivacyActivity() {
        Intent intent = new Intent(this, PrivacyPolicyActivity.class);
        startActivityForResult(intent, REQUEST_CODE_PRIVACY_CHECK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GLog.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode);
        // Any other request code, and any result other than agree or reject, such as
        // RESULT_CANCELED, does nothing and the splash simply stays.
        switch (requestCode) {
            case REQUEST_CODE_PRIVACY_CHECK:
                switch (resultCode) {
                    case PrivacyPolicyActivity.RESULT_CODE_AGREE:
                        // Agreeing continues at the same step as a successful server-side privacy
                        // check.
                        mLoginHandler.sendEmptyMessage(LoginHandler.CMD_CHECK_APP_VERSION);
                        break;
                    case PrivacyPolicyActivity.RESULT_CODE_REJECT:
                        // 拒绝！退出app
                        finish();
                        break;
                }
                break;
        }
    }


    private void showPrivacyUpdateDialog() {
        // The only button reopens the privacy screen, whose outcome comes back through
        // onActivityResult.
        new AlertDialog.Builder(SplashActivity.this)
                .setMessage(getString(R.string.in_order_to_better_protect_you))
                .setTitle(getString(R.string.privacy_policy_update))
                .setPositiveButton(getString(R.string.read_update),
                        (dialog, which) -> startPrivacyActivity())
                .create()
                .show();
    }

    private void showUpdateDialog(UpdateResponse updateResponse) {
        String text1 = String.format(getString(R.string.update_version), "V" + updateResponse.versionName);
        int size = 0;
        // Both divisions truncate: 15,000,000 becomes 14648 and then 14, shown as "14MB", and any
        // size under 1,048,576 shows "0MB".
        if (updateResponse.apkSize != 0) {
            size = (int) (updateResponse.apkSize / 1024 / 1024);
        }
        String text2 = String.format(getString(R.string.update_version_pck), "" + size + "MB");
        View contentView = LayoutInflater.from(this).inflate(R.layout.dialog_update_layout, null);
        TextView tvNewVersion = contentView.findViewById(R.id.tv_new_version);
        TextView tvUpdateVersion = contentView.findViewById(R.id.tv_apk_size);
        tvNewVersion.setText(text1);
        // The size text goes in as a hint, so it shows only while the view has no text.
        tvUpdateVersion.setHint(text2);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(contentView)
                .setPositiveButton(getString(R.string.update_immediately),
                        (v, which) -> {
                            //进入应用商店下载界面
                            Uri uri = Uri.parse("market://details?id=com.melrino.mipad&ref=browser&startDownload=true");
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(intent);
                            System.exit(0);
                        })
                .setNegativeButton(getString(R.string.reject),
                        (v, which) -> System.exit(0)
                )
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void doLogin() {
        // On a first install the guide opens directly, without setting up or checking the account
        // manager.
        if (mAppConfig.isFirstInstall()) {
            startGuideActivity();
        } else {
            // The account manager is set up before it is queried; with no stored account the guide
            // handles sign-in.
            XiaomiAccountManager.setup(getApplicationContext(), true);
            if (XiaomiAccountManager.get(getApplicationContext()).getXiaomiAccount() == null) {
                // 还没登录呢，来
                startGuideActivity();
            } else {
                // The handler signs the account in and answers on mi_account_authed.
                LoginHandler.sendMsgWithActivity(this, LoginHandler.CMD_AUTH_MI_ACCOUNT);
            }
        }
    }

    private void setupLaunchSingleton() {

        // get parameter from intent and save it
        Intent intent = getIntent();

        if (intent != null) {

            String action = intent.getAction();
            // screen short cut
            if (action != null && action.equals("ACTION_SHORTCUT")) {
                GLog.d(TAG, "SC +++++ lib api ACTION_SHORTCUT");
                int id = intent.getIntExtra("id", 0);
                String name = intent.getStringExtra("name");
                String scPath = intent.getStringExtra("path");

                if (name != null) {
                    Shortcuts shortcuts = new Shortcuts();
                    shortcuts.setId(id);
                    shortcuts.setScName(name);
                    shortcuts.setScPath(scPath);
                    LaunchSingleton.getInstance().setShortcutParameter(shortcuts);
                }
            }

            // share file
            Uri shareFileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A list extra under EXTRA_STREAM wins; without one, a single shared Uri is wrapped in
            // a new list. An empty result stores nothing in LaunchSingleton.
            ArrayList<Uri> files = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (files == null) {
                files = new ArrayList<Uri>();
                if (shareFileUri != null) {
                    files.add(shareFileUri);
                }
            }
            if (!files.isEmpty()) {
                LaunchSingleton.getInstance().setFilesParameter(files);
            }
        } // end intent
    }

    private void startGuideActivity() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivity(intent);
        // Finishing after the start removes the splash from the back stack, so back from the guide
        // does not return here.
        finish();
    }
}
