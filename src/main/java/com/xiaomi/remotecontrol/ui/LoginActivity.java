/*
 * Shows two intro pages with page dots above a login button that is enabled only while the privacy
 * checkbox is ticked. A tap disables the button and sends CMD_AUTH_MI_ACCOUNT to LoginHandler.
 * Results come back on three ElegantBus channels, and each result either forwards the next
 * LoginHandler command, re-enables the button, shows an expiry dialog or returns to the splash
 * screen. The privacy text is built from two links under MiApp's base URL and rendered as
 * clickable HTML. mCurrentDotIndex is shared by the page callback and the dot listeners so that
 * one dot stays lit.
 */
package com.xiaomi.remotecontrol.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.melrino.mipad.R;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.ui.adapter.GuideViewPagerAdapter;
import com.xiaomi.remotecontrol.util.GLog;

import java.util.ArrayList;
import java.util.List;

import miuix.appcompat.app.AlertDialog;

public class LoginActivity extends AppCompatActivity {
    private static final String TAG = "LoginActivity";

    /**
     * Only the second and third guide layouts are used, so two pages and two dots taken from
     * R.id.ll.
     */
    private static final int[] GUIDE_VIEWS = new int[]{R.layout.guid_view2, R.layout.guid_view3};

    private final LoginHandler mHandler = LoginHandler.getInstance();

    private ViewPager2 mViewPager;
    private View mLoginBtn;
    private CheckBox mPrivacyPolicyCheckBox;
    private ImageView[] mDots;
    /**
     * Index of the lit dot. setCurrentDotPosition uses it to dim the previous dot.
     */
    private int mCurrentDotIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        initView();
        initMsgBus();
    }

    @Override
    protected void onResume() {
        // The button comes back only if the privacy box is still ticked, which keeps the rule the
        // checkbox listener enforces.
        if (mPrivacyPolicyCheckBox.isChecked()) {
            mLoginBtn.setEnabled(true);
        }

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mViewPager != null) {
            mViewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
    }

    private void initView() {
        mViewPager = findViewById(R.id.vp_guide);
        mLoginBtn = findViewById(R.id.btn_login);
        mPrivacyPolicyCheckBox = findViewById(R.id.cb_privacy_policy);

        TextView privacyPolicyText = findViewById(R.id.tv_privacy_policy);

        List<View> views = new ArrayList<>();

        for (int id : GUIDE_VIEWS) {
            views.add(LayoutInflater.from(this).inflate(id, null));
        }

        GuideViewPagerAdapter adapter = new GuideViewPagerAdapter(views);
        mViewPager.setAdapter(adapter);
        mViewPager.registerOnPageChangeCallback(pageChangeCallback);
        initDots();

        // The tap disables the button to block repeat requests. The checkbox listener, onResume
        // and enabledLoginBtnIfNeeded are what turn it back on.
        mLoginBtn.setOnClickListener(v -> {
            mLoginBtn.setEnabled(false);
            LoginHandler.sendMsgWithActivity(LoginActivity.this, LoginHandler.CMD_AUTH_MI_ACCOUNT);
        });

        // Both links share MiApp.getBaseUrl(). They fill the first and second format arguments of
        // privacy_policy_content, in that order.
        String link1 = MiApp.getBaseUrl() + "/privacy/agreement";
        String link2 = MiApp.getBaseUrl() + "/privacy/";
        String content = String.format(getString(R.string.privacy_policy_content), link1, link2);

        // LinkMovementMethod makes the anchors in the rendered HTML respond to taps.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyText.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY));

        // Ticking the box enables the button and unticking it disables it, with no other condition
        // checked.
        mPrivacyPolicyCheckBox.setOnCheckedChangeListener((buttonView, isChecked)
                -> mLoginBtn.setEnabled(isChecked));
    }

    private void initMsgBus() {
        // Result codes: 0 forwards CMD_BINDING_DEVICE, 1 returns to the splash screen, 2 re-enables
        // login if allowed, and 3 shows the expiry dialog.
        ElegantBus.getDefault("mi_account_authed", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        // A null result is logged and ignored, because switching on a null Integer
                        // would throw when it is unboxed.
                        if (result == null) {
                            GLog.w(TAG, "EVENT_MI_ACCOUNT_AUTHED result is null");
                            return;
                        }
                        switch (result) {
                            case LoginHandler.EXTRA_AUTH_SUCCESS:
                                LoginHandler
                                        .sendMsgWithActivity(LoginActivity.this,
                                                LoginHandler.CMD_BINDING_DEVICE);
                                break;
                            case LoginHandler.EXTRA_AUTH_FAILED_RESTART:
                                startWelcomeActivity();
                                break;
                            case LoginHandler.EXTRA_AUTH_FAILED_LOGIN:
                                enabledLoginBtnIfNeeded();
                                break;
                            case LoginHandler.EXTRA_AUTH_FAILED_EXPIRE:
                                showAuthExpireDialog();
                                break;
                            default:
                                GLog.w(TAG, "EVENT_MI_ACCOUNT_AUTHED unknown result " +
                                        result);
                                break;
                        }
                    }
                });
        // Binding success requests the random code. A binding failure gives the button back only
        // if the privacy box is ticked.
        ElegantBus.getDefault("device_bound", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        if (result == null) {
                            GLog.w(TAG, "EVENT_DEVICE_BOUND result is null");
                            return;
                        }
                        switch (result) {
                            case LoginHandler.EXTRA_SUCCESS:
                                LoginHandler
                                        .sendMsgWithActivity(LoginActivity.this,
                                                LoginHandler.CMD_GET_RANDOM_CODE);
                                break;
                            case LoginHandler.EXTRA_FAILED:
                                enabledLoginBtnIfNeeded();
                                break;
                            default:
                                GLog.w(TAG, "EVENT_DEVICE_BOUND unknown result " +
                                        result);
                                break;
                        }
                    }
                });
        ElegantBus.getDefault("laptop_match", Integer.class)
                .observe(this, new ObserverWrapper<Integer>() {
                    @Override
                    public void onChanged(Integer result) {
                        // Null and every value other than success fall through to the log. Only
                        // success forwards CMD_JUMP_LAPTOP.
                        if (result != null && result == LoginHandler.EXTRA_SUCCESS) {
                            LoginHandler.sendMsgWithActivity(LoginActivity.this, LoginHandler.CMD_JUMP_LAPTOP);
                        } else {
                            GLog.w(TAG, "EVENT_LAPTOP_MATCH unknown result " + result);
                        }
                    }
                });
    }

    /**
     * Resets LoginHandler's start state, opens the splash screen and finishes this activity, so
     * pressing Back there does not return here.
     */
    public void startWelcomeActivity() {
        LoginHandler.setStartState();
        Intent intent = new Intent(LoginActivity.this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Keeps the rule that the button is enabled only while the privacy box is ticked.
     */
    private void enabledLoginBtnIfNeeded() {
        if (mPrivacyPolicyCheckBox.isChecked()) {
            mLoginBtn.setEnabled(true);
        }
    }

    /**
     * A dialog with a single button. Pressing okay calls finishAffinity, which finishes this
     * activity and the activities below it in the task that share its affinity.
     */
    private void showAuthExpireDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.system_millimetre_account_cert_expired))
                .setTitle(getString(R.string.login_failed))
                .setNegativeButton(getString(R.string.okay),
                        (dialog, which) -> finishAffinity())
                .create().show();
    }

    /**
     * Takes the first two children of R.id.ll as the dots, disables them all and lights the
     * starting dot. The dots here are left visible to accessibility services.
     */
    private void initDots() {
        LinearLayout ll = findViewById(R.id.ll);

        mDots = new ImageView[GUIDE_VIEWS.length];

        for (int i = 0; i < GUIDE_VIEWS.length; i++) {
            mDots[i] = (ImageView) ll.getChildAt(i);
            mDots[i].setEnabled(false);
            int finalI = i;
            mDots[i].setOnClickListener(view -> {
                setCurrentView(finalI);
                setCurrentDotPosition(finalI);
            });
        }

        // The starting dot is index 1, the last, in right-to-left layouts and index 0 otherwise.
        mCurrentDotIndex = isRtl() ? GUIDE_VIEWS.length - 1 : 0;
        mDots[mCurrentDotIndex].setEnabled(true);
    }

    /**
     * Only moves the dot highlight. No page index is stored, since nothing here scrolls the pager
     * automatically.
     */
    private final ViewPager2.OnPageChangeCallback pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageSelected(int position) {
            GLog.d(TAG, "position:" + position + ",actualPosition:" +
                    (isRtl() ? (mViewPager.getAdapter().getItemCount() - 1 - position) : position));
            setCurrentDotPosition(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
    };

    /**
     * A repeated position returns early, so the dot tap and the page callback can both call this
     * for one page change without harm.
     */
    private void setCurrentDotPosition(int position) {
        if (position < 0 || position > GUIDE_VIEWS.length || mCurrentDotIndex == position) {
            return;
        }

        mDots[position].setEnabled(true);
        mDots[mCurrentDotIndex].setEnabled(false);

        mCurrentDotIndex = position;
    }

    private void setCurrentView(int position) {
        if (position < 0 || position > GUIDE_VIEWS.length) {
            return;
        }

        mViewPager.setCurrentItem(position);
    }

    /**
     * Requires mViewPager to be assigned. initDots calls this only after initView sets the pager.
     */
    private boolean isRtl() {
        int layoutDirection = mViewPager.getContext()
                .getResources().getConfiguration().getLayoutDirection();
        boolean isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL;

        GLog.d(TAG, "rtl:" + isRtl);
        return isRtl;
    }
}
