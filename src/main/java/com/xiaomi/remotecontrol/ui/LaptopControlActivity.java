/*
 * Shows the state of one bound laptop and lets the user turn it on or off, put it to sleep or wake
 * it, or go on to the remote-control screen. LaptopViewModel sends status updates to an observer
 * set up in initData, which passes each one to the status text, image, battery, CPU temperature
 * and the three action buttons. Each action button first asks the view model for the current
 * status and acts on that fresh value. Starting an action disables the buttons, shows a loading
 * view on the pressed button and starts a reload loop paced by POLL_INTERVAL_MS. The loop ends
 * when an update matches mTargetStatus or after MAX_POLL_COUNT reloads, and pull-to-refresh is
 * refused while the laptop is between states.
 */
package com.xiaomi.remotecontrol.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.ViewModelProvider;

import com.melrino.mipad.R;
import com.obmerex.utils.ToastUtils;
import com.xiaomi.laptop.LaptopUiState;
import com.xiaomi.laptop.LaptopViewModel;
import com.xiaomi.mijia.IMIoTSpec;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.ui.settings.SettingsActivity;
import com.xiaomi.remotecontrol.ui.widget.LoadingImageView;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.MainThreadUtils;

import java.text.NumberFormat;

import miuix.springback.trigger.BaseTrigger;
import miuix.springback.trigger.DefaultTrigger;
import miuix.springback.view.SpringBackLayout;

/**
 * Other screens open it through startLaptopControlActivity, which passes the DeviceBoundInfo it
 * needs under EXTRA_DEVICE_INFO.
 */
public class LaptopControlActivity extends AppCompatActivity {

    private static final String TAG = "LaptopControlActivity--";
    /**
     * Intent key written by startLaptopControlActivity and read back in initData, so both sides
     * must use this same constant.
     */
    private static final String EXTRA_DEVICE_INFO = "extra_device_info";
    /**
     * Shown in the Wi-Fi field when the SSID is null or empty.
     */
    private static final String NO_DATA = "--";
    // 轮询间隔时间（毫秒）
    private static final int POLL_INTERVAL_MS = 5000;
    // 最大轮询次数
    private static final int MAX_POLL_COUNT = 12;

    /**
     * Filled by adjustContentWidth. adjustContentMargin reads whatever that call last stored, so
     * the width adjustment has to run first.
     */
    private DisplayMetrics metrics;
    /**
     * Pixel width the content column is capped at on displays wider than it, read once from
     * resources in initView.
     */
    private int mContentWidth;
    private int mContentMarginBottom;
    /**
     * Set by the first back press and cleared by a callback scheduled for 2 * 1000 ms later. A
     * second press while it is still set exits the app.
     */
    private boolean mExitCheck = false;

    private ImageView mAbnormalSettingBtnIv;
    private SpringBackLayout mSpringBackLayout;
    private ImageView mLaptopImgIv;
    private TextView mLaptopNameTv;
    private TextView mLaptopStatusTv;
    private TextView mLaptopWifiTv;
    private TextView mLaptopBatteryTv;
    private TextView mLaptopCpuTemperatureTv;
    private TextView mLaptopTurnOnOffBtn;
    private TextView mLaptopHibernateAwakenBtn;
    private TextView mEnterMainTv;

    private LoadingImageView mIvLoadingTurnOnOff;
    private LoadingImageView mIvLoadingHibernateAwaken;

    private Drawable mTurnOnOffOriginalDrawable;
    private Drawable mHibernateAwakenOriginalDrawable;

    private DeviceBoundInfo mDeviceBoundInfo;
    /**
     * Pull-to-refresh action. The status observer calls notifyLoadComplete on it after each update
     * to stop the spinner.
     */
    private LoadAction mLoadAction;
    private LaptopViewModel mViewModel;

    private LinearLayout mLlContent;

    private final ApplicationConfig mConfig = ApplicationConfig.getInstance();

    /**
     * Last laptop status the screen knows about. It is -1 before the first update and is replaced
     * by every update that carries a laptop state. When an action starts, it is set ahead of time
     * to the matching in-between status, so the refresh and wake-text logic treat the action as
     * under way.
     */
    private int mCurrentLaptopStatus = -1;

    // 轮询相关变量
    private int mPollCount = 0;
    /**
     * True from startLoadingAndPolling until stopPolling. The polling runnable checks it on every
     * run, so a stop between scheduling and running ends the chain.
     */
    private boolean mIsPolling = false;
    /**
     * Created on the first startPolling and reused afterwards, so removeCallbacks on this one
     * object cancels any pending run.
     */
    private Runnable mPollingRunnable;
    // 当前轮询对应的按钮：true 为开关机，false 为休眠唤醒
    private boolean mPollingTurnOnOff;
    
    // 目标状态
    private int mTargetStatus = -1;

    /**
     * The init order matters. initView must find mLlContent and read mContentWidth before
     * adjustContentWidth uses them. initData comes last because it starts loading and assigns
     * mViewModel, which the click listeners check for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metrics = new DisplayMetrics();
        GLog.v(TAG, "onCreate");
        setContentView(R.layout.activity_laptop);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initView();
        adjustContentWidth();
        initListeners();
        initSpringBackLayout();
        initData();
    }

    private void initView() {
        mLlContent = findViewById(R.id.ll_content);

        mContentWidth = getResources().getDimensionPixelOffset(R.dimen.laptop_content_width);
        mContentMarginBottom = getResources().getDimensionPixelOffset(R.dimen.laptop_content_margin_bottom);

        mAbnormalSettingBtnIv = findViewById(R.id.btn_setting);
        mSpringBackLayout = findViewById(R.id.springBackLayout);

        mLaptopImgIv = findViewById(R.id.img_laptop);
        mLaptopNameTv = findViewById(R.id.tv_laptop_name);
        mLaptopStatusTv = findViewById(R.id.tv_laptop_status);
        mLaptopWifiTv = findViewById(R.id.tv_laptop_wifi);
        mLaptopBatteryTv = findViewById(R.id.tv_laptop_battery);
        mLaptopCpuTemperatureTv = findViewById(R.id.tv_laptop_cpu);
        mLaptopTurnOnOffBtn = findViewById(R.id.btn_turn_on_off);
        mLaptopHibernateAwakenBtn = findViewById(R.id.btn_hibernate_awaken);
        mEnterMainTv = findViewById(R.id.btn_enter_main);

        mIvLoadingTurnOnOff = findViewById(R.id.iv_loading_turn_on_off);
        mIvLoadingHibernateAwaken = findViewById(R.id.iv_loading_hibernate_awaken);
    }

    /**
     * Each action button queries the current status and only acts on it inside runOnUiThread, so
     * the decision uses a fresh value rather than the one last shown. A status of -1 is dropped by
     * isNormalLaptopStatus, which turns the tap into a no-op.
     */
    private void initListeners() {
        mEnterMainTv.setOnClickListener(view -> {
            if (mViewModel != null) {
                // 在点击前主动查询最新状态
                mViewModel.queryCurrentStatus(mDeviceBoundInfo, status -> {
                    runOnUiThread(() -> {
                        if (isNormalLaptopStatus(status)) {
                            dealJumpToRemoteControl(status);
                        }
                    });
                });
            }
        });

        mLaptopTurnOnOffBtn.setOnClickListener(view -> {
            if (mViewModel != null) {

                // 在点击前主动查询最新状态
                mViewModel.queryCurrentStatus(mDeviceBoundInfo, status -> {
                    runOnUiThread(() -> {
                        if (isNormalLaptopStatus(status)) {
                            dealTurnOnOff(status);
                        }
                    });
                });
            }
        });

        mLaptopHibernateAwakenBtn.setOnClickListener(view -> {
            if (mViewModel != null) {
                // 在点击前主动查询最新状态
                mViewModel.queryCurrentStatus(mDeviceBoundInfo, status -> {
                    runOnUiThread(() -> {
                        if (isNormalLaptopStatus(status)) {
                            dealHibernateAwaken(status);
                        }
                    });
                });
            }
        });

        // Unlike the three action buttons, settings opens without a status query.
        mAbnormalSettingBtnIv.setOnClickListener(
            view -> SettingsActivity.startSettingActivity(this)
        );
    }

    /**
     * Only RUNNING and POWER_OFF send a command. The three in-between states and SLEEP only toast,
     * and any other status changes nothing beyond the button refresh. Example: a tap while the
     * laptop reports POWER_OFF calls turnOnOffLaptop(true), records WAKING_UP as current and
     * RUNNING as target, and starts polling for the on/off button.
     */
    private void dealTurnOnOff(int pcStatus) {
        GLog.d(TAG, "dealTurnOnOff status = " + pcStatus);

        // 先刷新状态
        setLaptopTurnOnBtn(pcStatus);
        if (pcStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value()) { // 关机
            mViewModel.turnOnOffLaptop(false, mDeviceBoundInfo);
            // Runs after setLaptopTurnOnBtn, so it overrides the enabled state that call just
            // applied. All three buttons stay disabled until a non-transitional update re-enables
            // them.
            disableAllBtn();
            mLaptopTurnOnOffBtn.setText(getString(R.string.text_laptop_status_turn_off_ing));
            mLaptopStatusTv.setText(getString(R.string.text_laptop_status_turn_off_ing));
            mLaptopStatusTv.setEnabled(false);

            // 关机操作：正在关机 -> 关机状态
            mCurrentLaptopStatus = IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value();
            // setLaptopStatus compares each update with this target to decide on the success toast
            // and to stop polling, so it is set before polling starts.
            mTargetStatus = IMIoTSpec.Property.LAPTOP_POWER_OFF.value();
            startLoadingAndPolling(true);
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_POWER_OFF.value()) { // 开机
            mViewModel.turnOnOffLaptop(true, mDeviceBoundInfo);
            disableAllBtn();
            mLaptopTurnOnOffBtn.setText(getString(R.string.text_laptop_status_turn_on_ing));
            mLaptopStatusTv.setText(getString(R.string.text_laptop_status_turn_on_ing));
            mLaptopStatusTv.setEnabled(false);

            // 开机操作：正在开机 -> 开机状态
            mCurrentLaptopStatus = IMIoTSpec.Property.LAPTOP_WAKING_UP.value();
            mTargetStatus = IMIoTSpec.Property.LAPTOP_RUNNING.value();
            startLoadingAndPolling(true);
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) { // 正在开机
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_on_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value() ||
                pcStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) { // 休眠或休眠中
            ToastUtils.show(getString(R.string.text_laptop_status_hibernate_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) { // 正在关机
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_off_toast));
        }
    }

    /**
     * Same pattern as dealTurnOnOff for the sleep/wake button: RUNNING sends sleepLaptop, SLEEP
     * sends awakeLaptop, and the other known states only toast. Passing false to
     * startLoadingAndPolling marks this button as the polled one, which makes a later WAKING_UP
     * update show the awaken text instead of the power-on text.
     */
    private void dealHibernateAwaken(int pcStatus) {
        GLog.d(TAG, "dealHibernateAwaken status = " + pcStatus);

        // 先刷新状态
        setLaptopHibernateAwakenBtn(pcStatus);
        if (pcStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value()) { // 休眠
            mViewModel.sleepLaptop(mDeviceBoundInfo);
            disableAllBtn();
            mLaptopHibernateAwakenBtn.setText(getString(R.string.text_laptop_status_hibernate_ing));
            mLaptopStatusTv.setText(getString(R.string.text_laptop_status_hibernate_ing));
            mLaptopStatusTv.setEnabled(false);

            // 休眠操作：正在休眠 -> 休眠状态
            mCurrentLaptopStatus = IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value();
            mTargetStatus = IMIoTSpec.Property.LAPTOP_SLEEP.value();
            startLoadingAndPolling(false);
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value()) { // 唤醒
            mViewModel.awakeLaptop(mDeviceBoundInfo);
            disableAllBtn();
            mLaptopHibernateAwakenBtn.setText(getString(R.string.text_laptop_status_awaken_ing));
            mLaptopStatusTv.setText(getString(R.string.text_laptop_status_awaken_ing));
            mLaptopStatusTv.setEnabled(false);

            // 唤醒操作：正在唤醒 -> 开机状态
            mCurrentLaptopStatus = IMIoTSpec.Property.LAPTOP_WAKING_UP.value();
            // Waking ends in RUNNING, the same target as powering on. Only mPollingTurnOnOff tells
            // the two apart when the success toast is chosen.
            mTargetStatus = IMIoTSpec.Property.LAPTOP_RUNNING.value();
            startLoadingAndPolling(false);
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) { // 休眠中
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_hibernate_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_POWER_OFF.value()) { // 关机
            ToastUtils.show(getString(R.string.text_laptop_status_turn_off_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) { // 正在关机
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_off_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) { // 正在开机
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_on_toast));
        }
    }


    /**
     * Opens the main screen for RUNNING and for any status not named in the branches below. Off,
     * sleeping and in-between states toast instead: SHUTTING_DOWN shares the powered-off toast and
     * GOING_SLEEP shares the sleep toast.
     */
    private void dealJumpToRemoteControl(int pcStatus) {
        GLog.d(TAG, "dealJumpToRemoteControl status = " + pcStatus);
        // 跳转前先刷新按钮状态
        setEnterMainTv(pcStatus);

        if (pcStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) { // 正在开机
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_on_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_POWER_OFF.value() ||
                pcStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) { // 关机或正在关机
            ToastUtils.show(getString(R.string.text_laptop_status_turn_off_toast));
        } else if (pcStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value() ||
                pcStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) { // 或休眠或休眠中
            ToastUtils.show(getString(R.string.text_laptop_status_hibernate_toast));
        } else { // 其它情况，正常开机状态进入
            startMainActivity();
        }
    }

    /**
     * Keeps the action in mLoadAction so the status observer can end the spinner when data
     * arrives.
     */
    private void initSpringBackLayout() {
        DefaultTrigger dTrigger = new DefaultTrigger(this);
        mLoadAction = new LoadAction(0);
        // 设置下拉刷新
        dTrigger.addAction(mLoadAction);

        // 添加到SpringBackLayout
        dTrigger.attach(mSpringBackLayout);
    }

    /**
     * Reads the bound device from the intent, fills in the name and Wi-Fi once, then subscribes to
     * status updates and requests the first load. If the extra is missing, name and Wi-Fi keep
     * their layout values and loadData still receives null.
     */
    private void initData() {
        // API 33 added the type-checked getParcelableExtra overload; older versions only have the
        // untyped one.
        if (Build.VERSION.SDK_INT >= 33) {
            mDeviceBoundInfo = getIntent().getParcelableExtra(EXTRA_DEVICE_INFO, DeviceBoundInfo.class);
        } else {
            mDeviceBoundInfo = getIntent().getParcelableExtra(EXTRA_DEVICE_INFO);
        }
        if (mDeviceBoundInfo != null) {
            setLaptopName(getString(R.string.text_laptop_name,
                mConfig.getUserName(), mDeviceBoundInfo.boundPcName));
            setLaptopWifi(mDeviceBoundInfo.pcSsid);
        }

        // These icons are kept so they can be restored after the loading animation removes them
        // from the buttons.
        mTurnOnOffOriginalDrawable = ContextCompat.getDrawable(this, R.drawable.btn_icon_turn_on_selector);
        mHibernateAwakenOriginalDrawable = ContextCompat.getDrawable(this, R.drawable.btn_icon_hiberbate_selector);

        // Scoped to this activity, so the observer, clicks, polling and pull-to-refresh all share
        // one view model.
        mViewModel = new ViewModelProvider(this).get(LaptopViewModel.class);
        mViewModel.getLaptopUiState().observe(this,
            laptopModelStatePair -> {
                if (mLoadAction != null) {
                    // 停止正在旋转的下拉刷新
                    mLoadAction.notifyLoadComplete();
                }
                if (laptopModelStatePair == null) { // 数据为空
                    return;
                }
                if (laptopModelStatePair.second == null) { // 无设备状态，回到主界面
                    startMainActivity();
                    return;
                }
                // setLaptopStatus reads mCurrentLaptopStatus as the status from the previous
                // update (a laptop coming from SLEEP shows the waking text), so it must run before
                // the assignment below overwrites it.
                setLaptopStatus(laptopModelStatePair);
                
                // 更新当前笔记本状态
                mCurrentLaptopStatus = laptopModelStatePair.second.laptopStatus;
                // The remaining setters all take the fresh status. The button setters run after
                // setLaptopStatus, which may already have called stopPolling, so once the target
                // is reached they see mIsPolling as false and skip the polling texts.
                setLaptopImage(laptopModelStatePair.second.laptopStatus);
                setLaptopBattery(laptopModelStatePair.second.laptopChargingState, laptopModelStatePair.second.laptopBattery);
                setLaptopCpuTemperature(laptopModelStatePair.second.laptopCpuTemperature);
                setLaptopTurnOnBtn(laptopModelStatePair.second.laptopStatus);
                setLaptopHibernateAwakenBtn(laptopModelStatePair.second.laptopStatus);
                setEnterMainTv(laptopModelStatePair.second.laptopStatus);
            }
        );
        mViewModel.loadData(false, mDeviceBoundInfo);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GLog.v(TAG, "onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        GLog.v(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        GLog.v(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        GLog.v(TAG, "onStop");
    }

    /**
     * stopPolling removes the pending poll, so no reload or view update runs after the activity is
     * gone. It also hides the loading views before release is called on them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        GLog.v(TAG, "onDestroy");
        stopPolling();
        
        // 释放动画资源
        if (mIvLoadingTurnOnOff != null) {
            mIvLoadingTurnOnOff.release();
        }
        if (mIvLoadingHibernateAwaken != null) {
            mIvLoadingHibernateAwaken.release();
        }
    }

    /**
     * Recomputes width and margins for the new screen size. adjustContentWidth goes first because
     * it refreshes the metrics that adjustContentMargin reads.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustContentWidth();
        adjustContentMargin();
    }

    /**
     * Leaving takes two presses within the reset delay. The first press sets mExitCheck, shows a
     * hint and schedules the flag's reset after 2 * 1000 ms. A second press before that resets the
     * login start state, quits the app and finishes normally.
     */
    @Override
    public void onBackPressed() {
        if (mExitCheck) {
            LoginHandler.setStartState();
            DeviceUtil.quitAppFromRunningState(this);// 退出软件
            super.onBackPressed();
        } else {
            mExitCheck = true;
            Toast.makeText(this, R.string.hit_it_again, Toast.LENGTH_SHORT).show();
            MainThreadUtils.runOnUiThreadDelay(() -> mExitCheck = false, 2 * 1000);
        }
    }

    /**
     * Caps the content column at mContentWidth only when the display is wider; otherwise the
     * column wraps its content. Example: with a 1200 px cap, a 2560 px wide display gets width
     * 1200, while a 1080 px one gets WRAP_CONTENT.
     */
    private void adjustContentWidth() {
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        if (metrics != null && metrics.widthPixels > mContentWidth) {
            setRootLayoutParams(mContentWidth);
        } else {
            setRootLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * When the display is taller than the content's measured height, the spare margin goes below
     * the content; otherwise the same value becomes a top margin and the bottom margin is zero.
     * getMeasuredHeight comes from the latest measure pass, which can predate the configuration
     * change.
     */
    private void adjustContentMargin() {
        if (metrics != null && mLlContent != null &&
            metrics.heightPixels > mLlContent.getMeasuredHeight()) {
            setRootMargin(0, mContentMarginBottom);
        } else {
            setRootMargin(mContentMarginBottom, 0);
        }
    }

    /**
     * Changes only the width, and only when the parent supplied FrameLayout params; any other
     * params type leaves the view untouched. setLayoutParams is called again so the change takes
     * effect.
     */
    private void setRootLayoutParams(int width) {
        if (mLlContent != null) {
            ViewGroup.LayoutParams lp = mLlContent.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).width = width;
                mLlContent.setLayoutParams(((FrameLayout.LayoutParams) lp));
            }
        }
    }

    /**
     * Same FrameLayout-only rule as setRootLayoutParams. Both margins are written every time, so
     * the one not passed in is reset.
     */
    private void setRootMargin(int topMargin, int bottomMargin) {
        if (mLlContent != null) {
            ViewGroup.LayoutParams lp = mLlContent.getLayoutParams();
            if (lp instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) lp).topMargin = topMargin;
                ((FrameLayout.LayoutParams) lp).bottomMargin = bottomMargin;
                mLlContent.setLayoutParams(((FrameLayout.LayoutParams) lp));
            }
        }
    }

    /**
     * WAKING_UP counts as off for the picture, so the laptop looks off until RUNNING arrives.
     * Statuses outside these six leave the image unchanged.
     */
    private void setLaptopImage(int status) {
        if (status == IMIoTSpec.Property.LAPTOP_RUNNING.value()) {
            mLaptopImgIv.setImageResource(R.drawable.img_laptop_turn_on);
        } else if (status == IMIoTSpec.Property.LAPTOP_POWER_OFF.value() ||
                status == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value() ||
                status == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) {
            mLaptopImgIv.setImageResource(R.drawable.img_laptop_turn_off);
        } else if (status == IMIoTSpec.Property.LAPTOP_SLEEP.value() ||
                status == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) {
            mLaptopImgIv.setImageResource(R.drawable.img_laptop_hibernate);
        }
    }

    /**
     * An empty formatted name is ignored, and the view keeps its previous text.
     */
    private void setLaptopName(String name) {
        if (TextUtils.isEmpty(name)) {
            return;
        }
        mLaptopNameTv.setText(name);
    }

    /**
     * Sets the status text, shows a success toast when the status equals mTargetStatus, and stops
     * polling once that target is reached. It reads mCurrentLaptopStatus and mPollingTurnOnOff as
     * they stood before this update.
     */
    private void setLaptopStatus(Pair<Boolean, LaptopUiState> status) {
        int laptopStatus = status.second.laptopStatus;
        if (laptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) {
            // WAKING_UP covers both power-on and waking from sleep. A laptop coming from SLEEP, or
            // polled after the wake button, shows the awaken text.
            String laptopStatusText = getString(mCurrentLaptopStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value()
                    || mCurrentLaptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value() && !mPollingTurnOnOff ?
                    R.string.text_laptop_status_awaken_ing : R.string.text_laptop_status_turn_on_ing);
            // Because && binds tighter than ||, the awaken text is chosen when the previous status
            // was SLEEP, or when it was WAKING_UP and the sleep/wake button started the polling.
            // Example: after a power-on tap mCurrentLaptopStatus is WAKING_UP but
            // mPollingTurnOnOff is true, so the turn-on text is shown.
            mLaptopStatusTv.setText(laptopStatusText);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value()) {
            // The toast below fires only while an action targets RUNNING; a plain refresh just
            // sets the text. stopPolling does not clear mPollingTurnOnOff, so the flag still names
            // the button of the latest action.
            String laptopStatusText = getString(R.string.text_laptop_status_turn_on);
            // 检查是否达到目标状态
            if (mTargetStatus == laptopStatus) {
                // 唤醒成功显示唤醒提示，开机成功显示开机提示
                if (!mPollingTurnOnOff) {
                    ToastUtils.show(getString(R.string.text_laptop_status_awaken));
                } else {
                    ToastUtils.show(getString(R.string.text_laptop_status_turn_on));
                }
                // 停止轮询会在后续的成功状态设置中处理
            }
            mLaptopStatusTv.setText(laptopStatusText);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_POWER_OFF.value()) {
            // Off and sleep reuse their status text as the success toast.
            String laptopStatusText = getString(R.string.text_laptop_status_turn_off);
            // 检查是否达到目标状态
            if (mTargetStatus == laptopStatus) {
                ToastUtils.show(laptopStatusText);
            }
            mLaptopStatusTv.setText(laptopStatusText);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) {
            String laptopStatusText = getString(R.string.text_laptop_status_turn_off_ing);
            mLaptopStatusTv.setText(laptopStatusText);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) {
            String laptopStatusText = getString(R.string.text_laptop_status_hibernate_ing);
            mLaptopStatusTv.setText(laptopStatusText);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value()) {
            String laptopStatusText = getString(R.string.text_laptop_status_hibernate);
            // 检查是否达到目标状态
            if (mTargetStatus == laptopStatus) {
                ToastUtils.show(laptopStatusText);
            }
            mLaptopStatusTv.setText(laptopStatusText);
        }
        // The label is enabled only while the laptop is running, whichever branch ran above. An
        // unknown status keeps the previous text but still disables the label.
        mLaptopStatusTv.setEnabled(laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value());
        
        // 检查是否达到目标状态，如果达到则停止轮询
        if (mIsPolling && mTargetStatus != -1 && mTargetStatus == laptopStatus) {
            GLog.d(TAG, "Target status reached, stop polling. status=" + laptopStatus);
            // Must run after the toast checks, because stopPolling resets mTargetStatus to -1; in
            // the other order no success toast would appear.
            stopPolling();
        }
    }

    private void setLaptopWifi(String ssid) {
        mLaptopWifiTv.setText(TextUtils.isEmpty(ssid) ? NO_DATA : ssid);
    }

    /**
     * Negative values are ignored and leave the previous text and icon. Example: a battery value
     * of 15 becomes 0.15, which is formatted as a whole percent such as 15% in the current locale;
     * since 15 lies in (5, 20], the middle icon is chosen.
     */
    private void setLaptopBattery(int chargingState, int battery) {
        if (battery < 0) {
            return;
        }
        final NumberFormat percentFormat = NumberFormat.getPercentInstance();
        percentFormat.setMaximumFractionDigits(0);
        double percent = battery * 0.01;
        mLaptopBatteryTv.setText(getString(R.string.text_laptop_status_battery,
            percentFormat.format(percent)));

        int res = R.drawable.icon_laptop_battery;
        if (battery > 5 && battery <= 20) {
            res = R.drawable.icon_laptop_battery_middle;
        }
        if (battery <= 5) {
            res = R.drawable.icon_laptop_battery_low;
        }
        // AC power overrides the level icon, so a laptop at 3% on AC still shows the AC icon.
        if (chargingState == IMIoTSpec.Property.AC_POWER.value()) {
            res = R.drawable.icon_laptop_ac;
        }

        Drawable drawable = ContextCompat.getDrawable(this, res);
        if (drawable != null) {
            // Drawables start with empty bounds, and setCompoundDrawables draws them at their own
            // bounds, so the bounds must be set first.
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        mLaptopBatteryTv.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Negative temperatures count as no data and are skipped.
     */
    private void setLaptopCpuTemperature(int temp) {
        if (temp < 0) {
            return;
        }
        mLaptopCpuTemperatureTv.setText(getString(R.string.text_laptop_status_cpu_temperature, temp));
    }

    /**
     * In-between states disable the button and return early. While polling, WAKING_UP and
     * SHUTTING_DOWN also get the matching in-progress text, and GOING_SLEEP keeps whatever text it
     * had. Otherwise the button is enabled, selected only for RUNNING or POWER_OFF, and labelled
     * turn off or turn on. SLEEP enables it without selecting it or changing its text.
     */
    private void setLaptopTurnOnBtn(int laptopStatus) {
        if (isPcInTransitionState(laptopStatus)) {
            mLaptopTurnOnOffBtn.setEnabled(false);
            // 如果正在轮询且状态为过渡状态，确保按钮文本正确
            if (mIsPolling && laptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) {
                mLaptopTurnOnOffBtn.setText(R.string.text_laptop_status_turn_on_ing);
            } else if (mIsPolling && laptopStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) {
                mLaptopTurnOnOffBtn.setText(R.string.text_laptop_status_turn_off_ing);
            }
            return;
        }

        mLaptopTurnOnOffBtn.setEnabled(true);
        mLaptopTurnOnOffBtn.setSelected(laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value() ||
                laptopStatus == IMIoTSpec.Property.LAPTOP_POWER_OFF.value());
        if (laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value()) {
            mLaptopTurnOnOffBtn.setText(R.string.text_laptop_turn_off);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) {
            mLaptopTurnOnOffBtn.setText(R.string.text_laptop_status_turn_on_ing);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_POWER_OFF.value()) {
            mLaptopTurnOnOffBtn.setText(R.string.text_laptop_turn_on);
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) {
            mLaptopTurnOnOffBtn.setText(R.string.text_laptop_status_turn_off_ing);
        }
    }

    /**
     * Uses the same early return for in-between states. RUNNING and SLEEP get the icon and label
     * of the action they offer, hibernate or awaken, plus the selected state. POWER_OFF enables
     * the button but leaves it unselected with its old icon and text, so dealHibernateAwaken only
     * toasts for it.
     */
    private void setLaptopHibernateAwakenBtn(int laptopStatus) {
        if (isPcInTransitionState(laptopStatus)) {
            mLaptopHibernateAwakenBtn.setEnabled(false);
            return;
        }

        mLaptopHibernateAwakenBtn.setEnabled(true);
        mLaptopHibernateAwakenBtn.setSelected(laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value() ||
                        laptopStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value());
        if (laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value() ||
                laptopStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value()) {
            int res = laptopStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value() ?
                R.drawable.btn_icon_awake_selector : R.drawable.btn_icon_hiberbate_selector;
            // Loaded fresh here rather than taken from the cached icon that hideLoadingAnimation
            // restores, so the next RUNNING or SLEEP update replaces whatever icon that method put
            // back.
            Drawable drawable = ContextCompat.getDrawable(this, res);
            if (drawable != null) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            }
            mLaptopHibernateAwakenBtn.setCompoundDrawables(drawable, null, null, null);
            mLaptopHibernateAwakenBtn.setText(getString(
                laptopStatus == IMIoTSpec.Property.LAPTOP_SLEEP.value() ?
                    R.string.text_laptop_awaken : R.string.text_laptop_hibernate));
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) {
            mLaptopHibernateAwakenBtn.setText(getString(R.string.text_laptop_status_awaken_ing));
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) {
            mLaptopHibernateAwakenBtn.setText(getString(R.string.text_laptop_status_hibernate_ing));
        }
    }

    /**
     * Enabled for every non-transitional status but selected only when running. A tap in any other
     * state ends in a toast from dealJumpToRemoteControl.
     */
    private void setEnterMainTv(int laptopStatus) {
        if (isPcInTransitionState(laptopStatus)) {
            mEnterMainTv.setEnabled(false);
            return;
        }

        mEnterMainTv.setEnabled(true);
        mEnterMainTv.setSelected(laptopStatus == IMIoTSpec.Property.LAPTOP_RUNNING.value());
    }

    /**
     * Entry point for other screens. The info is stored under EXTRA_DEVICE_INFO and read back in
     * initData.
     */
    public static void startLaptopControlActivity(Context context, DeviceBoundInfo deviceBoundInfo) {
        Intent intent = new Intent(context, LaptopControlActivity.class);
        intent.putExtra(EXTRA_DEVICE_INFO, deviceBoundInfo);
        context.startActivity(intent);
    }

    /**
     * Used both when the user enters remote control and when an update carries no laptop state.
     */
    private void startMainActivity() {
        // CMD_GET_RANDOM_CODE：跳转主界面的消息
        LoginHandler.sendMsgWithActivity(this, LoginHandler.CMD_GET_RANDOM_CODE);
    }

    /**
     * 开始轮询和动画
     */
    private void startLoadingAndPolling(boolean isTurnOnOff) {
        GLog.d(TAG, "startLoadingAndPolling");
        
        // Resetting here gives each action the full MAX_POLL_COUNT reloads, even if an earlier
        // loop was still counting.
        mPollCount = 0;
        mIsPolling = true;
        
        // 显示动画
        if (isTurnOnOff) {
            showTurnOnOffLoadingAnimation();
        } else {
            showHibernateAwakenLoadingAnimation();
        }
        
        // 开始轮询
        startPolling(isTurnOnOff);
    }

    /**
     * 显示开关机按钮的loading动画
     */
    private void showTurnOnOffLoadingAnimation() {
        if (mIvLoadingTurnOnOff == null || mLaptopTurnOnOffBtn == null) {
            return;
        }

        // 隐藏按钮上的图标
        mLaptopTurnOnOffBtn.setCompoundDrawables(null, null, null, null);
        // setPadding also sets top, right and bottom padding to 0. Only the left inset changes, to
        // the loading-state value.
        mLaptopTurnOnOffBtn.setPadding(getResources().getDimensionPixelOffset(R.dimen.btn_turn_on_off_margin_left_loading), 0, 0, 0);
        mIvLoadingTurnOnOff.setVisibility(View.VISIBLE);
        
        GLog.d(TAG, "Loading animation started");
    }

    /**
     * 显示休眠唤醒按钮的loading动画
     */
    private void showHibernateAwakenLoadingAnimation() {
        if (mIvLoadingHibernateAwaken == null || mLaptopHibernateAwakenBtn == null) {
            return;
        }

        // 隐藏按钮上的图标
        mLaptopHibernateAwakenBtn.setCompoundDrawables(null, null, null, null);
        mLaptopHibernateAwakenBtn.setPadding(getResources().getDimensionPixelOffset(R.dimen.btn_turn_on_off_margin_left_loading), 0, 0, 0);
        mIvLoadingHibernateAwaken.setVisibility(View.VISIBLE);
        
        GLog.d(TAG, "Loading animation started");
    }

    /**
     * 隐藏loading动画
     */
    private void hideLoadingAnimation() {
        // Resets both buttons, whichever one was loading. If any of the four views is missing, it
        // returns before changing anything.
        if (mIvLoadingTurnOnOff == null || mLaptopTurnOnOffBtn == null ||
            mIvLoadingHibernateAwaken == null || mLaptopHibernateAwakenBtn == null) {
            return;
        }
        
        mIvLoadingTurnOnOff.setVisibility(View.GONE);
        mLaptopTurnOnOffBtn.setPadding(getResources().getDimensionPixelOffset(R.dimen.btn_turn_on_off_margin_left_no_loading), 0, 0, 0);
        mIvLoadingHibernateAwaken.setVisibility(View.GONE);
        mLaptopHibernateAwakenBtn.setPadding(getResources().getDimensionPixelOffset(R.dimen.btn_turn_on_off_margin_left_no_loading), 0, 0, 0);

        // 恢复按钮的原始图标
        if (mLaptopTurnOnOffBtn != null && mTurnOnOffOriginalDrawable != null) {
            mTurnOnOffOriginalDrawable.setBounds(0, 0, 
                mTurnOnOffOriginalDrawable.getIntrinsicWidth(), 
                mTurnOnOffOriginalDrawable.getIntrinsicHeight());
            mLaptopTurnOnOffBtn.setCompoundDrawables(mTurnOnOffOriginalDrawable, null, null, null);
        }
        if (mLaptopHibernateAwakenBtn != null && mHibernateAwakenOriginalDrawable != null) {
            mHibernateAwakenOriginalDrawable.setBounds(0, 0,
                mHibernateAwakenOriginalDrawable.getIntrinsicWidth(),
                mHibernateAwakenOriginalDrawable.getIntrinsicHeight());
            mLaptopHibernateAwakenBtn.setCompoundDrawables(mHibernateAwakenOriginalDrawable, null, null, null);
        }
    }

    /**
     * 开始轮询
     */
    private void startPolling(boolean isTurnOnOff) {
        // Records which button is being polled, then hands the runnable to runOnUiThreadDelay with
        // POLL_INTERVAL_MS. removeCallbacks comes first so a pending run from an earlier action is
        // cancelled rather than joined by a second chain.
        mPollingTurnOnOff = isTurnOnOff;
        if (mPollingRunnable == null) {
            mPollingRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!mIsPolling) {
                        return;
                    }
                    
                    // Each run counts one reload. loadData is issued before the limit check, so
                    // with MAX_POLL_COUNT at 12 the loop sends 12 reloads spaced by
                    // POLL_INTERVAL_MS (5000), about 60 s in all.
                    mPollCount++;
                    GLog.d(TAG, "Polling... count=" + mPollCount + "/" + MAX_POLL_COUNT);
                    
                    // 刷新状态
                    if (mViewModel != null && mDeviceBoundInfo != null) {
                        mViewModel.loadData(false, mDeviceBoundInfo);
                    }
                    
                    // 检查是否达到最大次数
                    if (mPollCount >= MAX_POLL_COUNT) {
                        GLog.d(TAG, "Reached max poll count, stop polling");
                        // stopPolling clears mTargetStatus and mIsPolling first, so the
                        // setLaptopStatus call below shows no success toast and does not stop
                        // again.
                        stopPolling();
                        
                        // 设置当前状态显示
                        setLaptopStatus(new Pair<>(true, new LaptopUiState(mCurrentLaptopStatus, -1, -1, -1)));

                        // 恢复按钮状态
                        if (mPollingTurnOnOff) {
                            setLaptopTurnOnBtn(mCurrentLaptopStatus);
                        } else {
                            setLaptopHibernateAwakenBtn(mCurrentLaptopStatus);
                        }
                        return;
                    }
                    
                    // 继续轮询
                    if (mIsPolling) {
                        // Re-checked so a stop during this run does not post the runnable again.
                        MainThreadUtils.runOnUiThreadDelay(this, POLL_INTERVAL_MS);
                    }
                }
            };
        }
        MainThreadUtils.removeCallbacks(mPollingRunnable);
        MainThreadUtils.runOnUiThreadDelay(mPollingRunnable, POLL_INTERVAL_MS);
    }

    /**
     * 停止轮询
     */
    private void stopPolling() {
        // Called when the target is reached, when the reload limit is hit, and from onDestroy.
        // With no loop running it only resets the fields and hides the loading views.
        GLog.d(TAG, "stopPolling");
        mIsPolling = false;
        mPollCount = 0;
        mTargetStatus = -1;
        if (mPollingRunnable != null) {
            MainThreadUtils.removeCallbacks(mPollingRunnable);
        }
        hideLoadingAnimation();
    }

    /**
     * Pull-down action for the spring-back layout; only onTriggered does any work.
     */
    private class LoadAction extends BaseTrigger.IndeterminateAction
    {
        public LoadAction(int rotateDrawableId) {
            super(rotateDrawableId);
        }

        @Override
        protected void onActivated() {
        }

        @Override
        protected void onEntered() {
        }

        @Override
        protected void onExit() {
        }

        @Override
        protected void onFinished() {
        }

        @Override
        protected void onTriggered() {
            // While the laptop is between states, a pull reloads nothing: it shows the matching
            // toast and ends the spinner at once.
            if (isPcInTransitionState(mCurrentLaptopStatus)) {
                refreshToast(mCurrentLaptopStatus);
                if (mLoadAction != null) {
                    // 停止正在旋转的下拉刷新
                    mLoadAction.notifyLoadComplete();
                }
                // Outside polling, a fresh status is written only into mCurrentLaptopStatus,
                // without updating the views, so the next pull goes through once the transition is
                // over. During polling the loop is already reloading.
                if (!mIsPolling) {
                    mViewModel.queryCurrentStatus(mDeviceBoundInfo, status -> {
                        runOnUiThread(() -> mCurrentLaptopStatus = status);
                    });
                }
                return;
            }
            if (mViewModel != null) {
                // The status observer calls notifyLoadComplete on its next update, which ends the
                // spinner.
                mViewModel.loadData(false, mDeviceBoundInfo);
            }
        }
    }

    /**
     * The three in-between states. They disable every action button and block pull-to-refresh.
     */
    private boolean isPcInTransitionState(int laptopStatus) {
        return laptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value() ||
                laptopStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value() ||
                laptopStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value();
    }

    /**
     * The settings button stays usable.
     */
    private void disableAllBtn() {
        mEnterMainTv.setEnabled(false);
        mLaptopTurnOnOffBtn.setEnabled(false);
        mLaptopHibernateAwakenBtn.setEnabled(false);
    }

    /**
     * For WAKING_UP the status label picks the toast. If the label shows the awaken text, set by
     * dealHibernateAwaken or setLaptopStatus, the awaken toast is used; otherwise the power-on one
     * is.
     */
    private void refreshToast(int laptopStatus) {
        if (laptopStatus == IMIoTSpec.Property.LAPTOP_WAKING_UP.value()) { // 正在开机
            if (mLaptopStatusTv != null && TextUtils.equals(mLaptopStatusTv.getText(),
                    getString(R.string.text_laptop_status_awaken_ing))) {
                ToastUtils.show(getString(R.string.text_laptop_status_awaken_ing));
            } else {
                ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_on_toast));
            }
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_GOING_SLEEP.value()) { // 休眠中
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_hibernate_toast));
        } else if (laptopStatus == IMIoTSpec.Property.LAPTOP_SHUTTING_DOWN.value()) { // 正在关机
            ToastUtils.show(getString(R.string.text_laptop_status_in_transition_turn_off_toast));
        }
    }

    /**
     * -1 is the only value rejected. It is also the unset value of mCurrentLaptopStatus and
     * mTargetStatus.
     */
    private boolean isNormalLaptopStatus(int status) {
        return status != -1;
    }
}
