/*
 * Shows a two-page guide carousel with indicator dots and a privacy-policy checkbox that gates the
 * login button, then starts login through LoginPresenter. The button follows the checkbox, is
 * cleared while a login request runs, and is restored on error, on resume and on a
 * connection-failure event whenever the box is checked. Connection-failure and auth-failure events
 * arrive over EventBus only between onStart and onStop. Pads are locked to sensor landscape and
 * other devices to portrait.
 */
package com.melrino.mipad.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.melrino.mipad.R;
import com.melrino.mipad.activity.guide.SplashActivity;
import com.melrino.mipad.activity.guide.adapter.GuideViewPagerAdapter;
import com.melrino.mipad.event.OkGoConnectFailedEvent;
import com.melrino.mipad.event.XMAuthFailedEvent;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.orhanobut.logger.Logger;
import com.obmerex.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity {

    /**
     * Each entry is one guide page; initDots reads at least this many ImageView children from
     * R.id.ll by index.
     */
    private static final int[] guids = new int[] {R.layout.guid_view2, R.layout.guid_view3};
    private GuideViewPagerAdapter adapter;
    private List<View> views;
    ViewPager viewPager;
    View btnLogin;
    View buttons;
    CheckBox checkBox;
    TextView tvPrivacyPolicy;

    private ImageView[] dots;
    private int currentIndex;

    @Override
    public void initView() {

        viewPager = findViewById(R.id.vp_guide);
        buttons = findViewById(R.id.ll_buttons);
        btnLogin = findViewById(R.id.btn_login);
        checkBox = findViewById(R.id.cb_privacy_policy);
        tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);

        // 初始化引导页视图列表
        views = new ArrayList<View>();
        for (int i = 0; i < guids.length; i++) {
            View view = LayoutInflater.from(this).inflate(guids[i], null);
            views.add(view);
        }

        // 初始化Adapter
        viewPager = findViewById(R.id.vp_guide);
        adapter = new GuideViewPagerAdapter(views);
        viewPager.setAdapter(adapter);
        // 绑定回调
        viewPager.addOnPageChangeListener(new PageChangeListener());
        initDots();
        initButtons();
        // Fills the two placeholders of the privacy text with the agreement and policy links and
        // renders it as HTML; LinkMovementMethod makes those links tappable.
        String content = String.format(getString(R.string.privacy_policy_content), "https://privacy.example/privacy/agreement", "https://privacy.example/privacy/");
        tvPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacyPolicy.setText(Html.fromHtml(content));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The login button is enabled exactly while the box is checked.
                if(b){
                    btnLogin.setEnabled(true);
                }else{
                    btnLogin.setEnabled(false);
                }
            }
        });

        if (ScreenUtils.isPad(this)) {
            // 横屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            // 竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    private void initButtons(){
        btnLogin.setOnClickListener(
                v -> {
                    // Disabled before the request so repeated taps cannot start a second login; it
                    // is re-enabled only on error, so after a success it stays off.
                    btnLogin.setEnabled(false);
                    LoginPresenter.getInstance().loginStageBinding(LoginActivity.this, new MiOkGoHelper.CommonCallBack() {
                        @Override
                        public void onOk(Object ext) {
                            Logger.d("LoginActivity bind ok");
                        }

                        @Override
                        public void onError(Object ext) {
                            // This error sends the user back to SplashActivity and finishes this
                            // screen; the re-enable below still runs.
                            if ("recheckPrivacy".equals(ext)) {
                                // 返回引导页重新检查隐私信息
                                Intent LoginIntent = new Intent(LoginActivity.this, SplashActivity.class);
                                startActivity(LoginIntent);
                                finish();
                            }
                            // Posted to the UI thread because view state must be changed there,
                            // and the button is re-enabled only if the privacy box is still
                            // checked.
                            runOnUiThread(() -> {
                                if(checkBox.isChecked()){
                                    btnLogin.setEnabled(true);
                                }
                            });
                        }
                    });
                }
        );
    }
    @Override
    protected void onResume() {

        // Restores the button when returning to this screen with the box checked, since an earlier
        // request may have left it disabled.
        if(checkBox.isChecked()){
            btnLogin.setEnabled(true);
        }
        super.onResume();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the subscribers below fire only while the activity
        // is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    // 初始化引导页导航点
    private void initDots() {
        // Dots are existing children of R.id.ll, not created here; all start disabled, and the one
        // enabled dot marks the current page.
        LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
        dots = new ImageView[guids.length];

        // 循环获取导航点的图片，并设置初始状态enabled都为false
        for (int i = 0; i < guids.length; i++) {
            dots[i] = (ImageView) ll.getChildAt(i);
            dots[i].setEnabled(false);
            int finalI = i;
            // A tap moves the pager and then updates the dot; if the pager's onPageSelected has
            // already moved the dot, this second call returns early on the unchanged index.
            dots[i].setOnClickListener(v -> {
                setCurrentView(finalI);
                setCurDot(finalI);
            });
        }

        // 设置起始位置
        currentIndex = 0;
        dots[0].setEnabled(true);
    }


    /**
     * ViewPager 滑动监听处理：当前页数改变时更新导航点
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int arg0) {
            // Keeps the dots in step when the user swipes.
            setCurDot(arg0);
        }
    }

    /**
     * 设置当前的引导页导航位置
     */
    private void setCurDot(int positon) {
        // Returns early for negative positions, positions above guids.length, or the index already
        // current; otherwise lights the new dot and dims the previous one before recording it. For
        // example, with current 0, position 1 enables dots[1], disables dots[0] and sets
        // currentIndex to 1.
        if (positon < 0 || positon > guids.length || currentIndex == positon) {
            return;
        }
        dots[positon].setEnabled(true);
        dots[currentIndex].setEnabled(false);
        currentIndex = positon;

    }

    /**
     * 设置当前的指定页数
     */
    private void setCurrentView(int position) {
        if (position < 0 || position > guids.length) {
            return;
        }
        viewPager.setCurrentItem(position);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OkGoConnectFailedEvent event) {
        Logger.d("EVENTBUS on " + event.getClass().getSimpleName());
        // A failed network request shows the unavailable notice and makes the button usable again
        // if the box is checked, undoing the disable set on click.
        LoginPresenter.getInstance().showNetworkUnaviable(this, false);
        if(checkBox.isChecked()){
            btnLogin.setEnabled(true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(XMAuthFailedEvent event) {
        Logger.d("EVENTBUS on " + event.getClass().getSimpleName());

        // On an auth failure, the dialog's only button calls finishAffinity, which closes this
        // activity and those below it in the task.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.login_failed);
        dialog.setMessage(R.string.system_millimetre_account_cert_expired);
        dialog.setNegativeButton(R.string.okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finishAffinity();
                    }
                });
        dialog.create().show();
    }

    @Override
    protected void initData() {

    }
}
