/*
 * Shows the privacy agreement with its links and agree/reject buttons, and returns the choice to
 * the caller as result code 100 (reject) or 101 (agree). Agree first runs the privacy version
 * check. On success, if an open ID is known, it fills the PrivacyAgreementLog from GlobalConfig
 * with the open ID and device ID and posts it, clearing the should-post flag only when that post
 * succeeds. While visible, the activity listens for connection failure events and shows a network
 * notice.
 */
package com.melrino.mipad.activity.guide;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lzy.okgo.model.Response;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.BaseActivity;
import com.melrino.mipad.activity.GlobalConfig;
import com.melrino.mipad.activity.LoginPresenter;
import com.melrino.mipad.data.entity.PrivacyAgreementLog;
import com.melrino.mipad.event.OkGoConnectFailedEvent;
import com.melrino.mipad.okgo.MiApi;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.melrino.mipad.okgo.callback.JsonCallback;
import com.orhanobut.logger.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PermissionsActivity extends BaseActivity {
    View btnAgree;
    View btnReject;
    TextView tvXieYiAbout;

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events are delivered only while the
        // screen is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void initView() {
        btnAgree = findViewById(R.id.btn_agree);
        btnReject = findViewById(R.id.btn_reject);
        tvXieYiAbout = findViewById(R.id.tv_xie_yi_about);

        btnReject.setOnClickListener(view -> {
            // 100 is the code SplashActivity treats as a reason to close itself.
            setResult(100);
            finish();
        });

        btnAgree.setOnClickListener(view -> {
            LoginPresenter.getInstance().checkPrivacyVersion(this, true, new MiOkGoHelper.CommonCallBack() {
                @Override
                public void onOk(Object o) {
                    // The log is sent only when the open ID is non-null and non-empty; without an
                    // ID the result is still set below.
                    if (GlobalConfig.getInstance().getOpenId() != null && !GlobalConfig.getInstance().getOpenId().isEmpty()) {
                        PrivacyAgreementLog privacyAgreementLog = GlobalConfig.getInstance().getPrivacyAgreementLog();
                        privacyAgreementLog.setMiOpenid(GlobalConfig.getInstance().getOpenId());
                        privacyAgreementLog.setUniqid(GlobalConfig.getInstance().getDeviceUiniqID());
                        // The post runs asynchronously, and the activity finishes without waiting
                        // for it. A failed post leaves the should-post flag set.
                        MiApi.apiPrivacyagreementlog_post(GlobalConfig.getInstance().getPrivacyAgreementLog()).execute(new JsonCallback<ResponseBean<PrivacyAgreementLog>>() {
                            @Override
                            public void onSuccess(Response<ResponseBean<PrivacyAgreementLog>> response) {
                                GlobalConfig.getInstance().setShouldPostPrivacyAgreement(false);
                            }
                        });
                    }
                    // Set before finish so the caller receives 101 as the agree result.
                    setResult(101);
                    finish();
                }
                // On a failed check nothing happens, so the user stays here and can tap agree
                // again.
                @Override
                public void onError(Object o) {
                }
            });
        });

        // The string resource is a format with two placeholders, filled with the agreement and
        // policy addresses and then rendered as HTML. LinkMovementMethod makes the resulting
        // anchors tappable.
        String appInfo = String.format(getString(R.string.xie_yi_about), "https://app.example/privacy/agreement", "https://app.example/privacy/");
        tvXieYiAbout.setMovementMethod(LinkMovementMethod.getInstance());
        tvXieYiAbout.setText(Html.fromHtml(appInfo));
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OkGoConnectFailedEvent event) {
        Logger.d("EVENTBUS on " + event.getClass().getSimpleName());
        // Passes false here, where SplashActivity passes true for the same notice.
        LoginPresenter.getInstance().showNetworkUnaviable(this, false);
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_permissions;
    }

    @Override
    protected void initData() {

    }
}
