/*
 * Shows the privacy agreement screen, with links built from the app's base URL, and reports the
 * user's choice back to its caller. Agree sends CMD_UPDATE_PRIVACY_POLICY to the shared
 * LoginHandler when a network is available. The answer arrives on the "privacy_policy_checked" bus
 * channel, which this activity observes only between onStart and onStop. A success result closes
 * the screen with RESULT_CODE_AGREE, which SplashActivity turns into its app version check. Reject
 * and back both call DeviceUtil.quitAppFromRunningState.
 */
package com.xiaomi.remotecontrol.ui;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.NetworkUtil;

public class PrivacyPolicyActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "PrivacyActivity";

    public static final int RESULT_CODE_REJECT = 100;
    public static final int RESULT_CODE_AGREE = 101;

    private final ApplicationConfig mAppConfig = ApplicationConfig.getInstance();

    private final LoginHandler mLoginHandler = LoginHandler.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.hide();
        }
        initView();
    }

    private void initView() {
        findViewById(R.id.btn_agree).setOnClickListener(this);
        findViewById(R.id.btn_reject).setOnClickListener(this);
        TextView tvView = findViewById(R.id.tv_xie_yi_about);
        // The first format argument is the agreement URL and the second the policy URL, both under
        // MiApp.getBaseUrl(), so the string resource needs two placeholders in that order.
        String text = String.format(getString(R.string.xie_yi_about), MiApp.getBaseUrl() + "/privacy/agreement", MiApp.getBaseUrl() + "/privacy/");
        // Without this movement method the anchors in the HTML text would show as links but not
        // react to taps.
        tvView.setMovementMethod(LinkMovementMethod.getInstance());
        tvView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The observer is added on every start and removed in onStop, so a stop and restart never
        // leaves two observers on the channel.
        initMsgBus();
    }

    @Override
    protected void onStop() {
        ElegantBus.getDefault("privacy_policy_checked", Integer.class).removeObservers(this);
        super.onStop();
    }

    private void initMsgBus() {
        ElegantBus.getDefault("privacy_policy_checked", Integer.class).observe(this, new ObserverWrapper<Integer>() {
            @Override
            public void onChanged(Integer result) {
                // Null is checked before unboxing; null or any non-success value shows the toast
                // and keeps the screen open so the user can press Agree again.
                if (result != null && result == LoginHandler.EXTRA_SUCCESS){
                    finish(RESULT_CODE_AGREE);
                } else {
                    GLog.w(TAG, "Unhandled result: " + result);
                    // Posting through runOnUiThread shows the toast on the main thread whichever
                    // thread delivers the bus event.
                    runOnUiThread(() -> Toast.makeText(PrivacyPolicyActivity.this, getString(R.string.network_connection_failed_chec), Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_agree) {
            // With no network the command is never queued and only a toast appears.
            if (NetworkUtil.isNetworkAvailable(this)){
                mLoginHandler.sendEmptyMessage(LoginHandler.CMD_UPDATE_PRIVACY_POLICY);
            } else {
                Toast.makeText(this, getString(R.string.network_connection_failed_chec), Toast.LENGTH_SHORT).show();
            }

        } else if (id == R.id.btn_reject) {
            DeviceUtil.quitAppFromRunningState(this);
        } else {
            GLog.w(TAG, "unhandled click: " + id);
        }
    }

    @Override
    public void onBackPressed() {
        DeviceUtil.quitAppFromRunningState(this);
        super.onBackPressed();
    }

    private void finish(int resultCode) {
        // The result is set before finishing so the caller's onActivityResult receives it.
        setResult(resultCode);
        finish();
    }
}
