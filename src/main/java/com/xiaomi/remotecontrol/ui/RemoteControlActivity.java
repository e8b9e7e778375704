/*
 * Runs the remote-control screen. It shows the PC's video on a MainSurface, forwards touch, mouse,
 * stylus and keyboard input to the ConnectionStateManager singleton, and overlays connection
 * status, recording, screenshot and file-transfer notices. onCreate finds the views, wires the
 * click listeners and ElegantBus observers, then initializes the connection library unless the
 * launch came from the splash screen. onStart binds the surface and creates a decoder while the PC
 * is connected, and onStop destroys that decoder. Bus topics drive displayCurrentConnectionState,
 * updateMonitorInfo and the transfer notices. The mSendListener keeps the zoom scale and pan
 * offsets shared by cursor placement and the surface transforms, and the layout listener's
 * keyboard-height tracking feeds the shortcut bar and the surface margin.
 */
package com.xiaomi.remotecontrol.ui;

import android.accounts.OnAccountsUpdateListener;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import cody.bus.ElegantBus;
import cody.bus.ObserverWrapper;

import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.melrino.mipad.R;
import com.melrino.mipad.data.KeyboardInfo;
import com.melrino.mipad.data.type.KeyboardType;
import com.melrino.mipad.data.type.KeyboardVirtual;
import com.melrino.mipad.data.type.MotionEventType;
import com.melrino.mipad.data.type.ShortKeyType;
import com.melrino.mipad.event.LibPcConfirmDisconnectEvent;
import com.melrino.mipad.event.LibStreamSizeChangeEvent;
import com.melrino.mipad.widget.KeyboardEditText;
import com.obmerex.utils.BitmapUtils;
import com.obmerex.utils.FileUtils;
import com.obmerex.utils.KeyCharUtils;
import com.obmerex.utils.KeyboardUtils;
import com.obmerex.utils.RandomUtils;
import com.obmerex.utils.ToastUtils;
import com.obmerex.utils.UnitConverseUtils;
import com.obmerex.utils.UriUtils;
import com.xiaomi.passport.accountmanager.XiaomiAccountManager;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.LaunchSingleton;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.common.Debounce;
import com.xiaomi.remotecontrol.entity.MediaInfo;
import com.xiaomi.remotecontrol.entity.Shortcuts;
import com.xiaomi.remotecontrol.file.FileTransferManager;
import com.xiaomi.remotecontrol.file.FileType;
import com.xiaomi.remotecontrol.file.TransferFileEntry;
import com.xiaomi.remotecontrol.file.shortcut.ShortcutHelper;
import com.xiaomi.remotecontrol.hid.HIDStylus;
import com.xiaomi.remotecontrol.hid.HIDTouchPad;
import com.xiaomi.remotecontrol.hid.HIDTouchScreen;
import com.xiaomi.remotecontrol.hid.HidKeyMatcher;
import com.xiaomi.remotecontrol.http.MiAccountApi;
import com.xiaomi.remotecontrol.state.ConnectionStateManager;
import com.xiaomi.remotecontrol.state.ConnectionStatus;
import com.xiaomi.remotecontrol.state.DeviceBoundInfo;
import com.xiaomi.remotecontrol.state.LoginHandler;
import com.xiaomi.remotecontrol.ui.service.MiRdpForegroundService;
import com.xiaomi.remotecontrol.ui.settings.SettingsActivity;
import com.xiaomi.remotecontrol.ui.surface.DraggableMouserView;
import com.xiaomi.remotecontrol.ui.surface.MainSurface;
import com.xiaomi.remotecontrol.ui.surface.MainSurfaceManager;
import com.xiaomi.remotecontrol.ui.surface.MouseInfo;
import com.xiaomi.remotecontrol.util.DeviceUtil;
import com.xiaomi.remotecontrol.util.GLog;
import com.xiaomi.remotecontrol.util.OneTrackUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import miuix.appcompat.app.AlertDialog;

/**
 * View fields are assigned once in initView and read by the handlers below without null checks, so
 * initView must run before any listener or bus callback can fire; onCreate keeps that order.
 */
public class RemoteControlActivity extends AppCompatActivity {

    private static final String TAG = "RemoteControlActivity--";

    private ConstraintLayout mActivityRootCl;
    private ConnectionStateManager mConnectionStateManager;
    private LinearLayout mScreenMonitorLl;
    private MainSurface mMainSurface;
    private ImageView mMouseCursorIv;
    private RelativeLayout mFileSenderRl;
    private TextView mFileSenderPercentTv;
    private ProgressBar mFileSenderPb;
    private LinearLayout mFileReceiveLl;
    private TextView mFileReceiveTitleTv;
    private LinearLayout mExpandMenuBtnLl;
    private LinearLayout mRecordingScreenRl;
    private TextView mRecordingScreenTv;
    private ImageView mRecordingScreenIv;
    private RelativeLayout mCaptureScreenRl;
    private TextView mCaptureScreenTv;
    private RelativeLayout mSendFileNoticeRl;
    private TextView mSendFileNoticeTv;
    private View mRootView;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;
    /**
     * Bottom system-gesture inset in pixels, stored by the insets listener in initView;
     * singleFingerScroll doubles it to size the largest offset the surface may be pushed while the
     * keyboard is open.
     */
    private int mNavigationBarHeight = 0;
    /**
     * Running vertical offset of the surface while the keyboard is shown, kept between 0 and
     * mKeyboardHeight plus a bottom margin; initSurfaceViewMargin sets it back to 0 once the
     * keyboard is gone.
     */
    private float mGestureMoveY = 0f;
    /**
     * Set only by showAViewOverKeyBoard; it gates both the keyboard-time scrolling in
     * singleFingerScroll and the margin reset in initSurfaceViewMargin.
     */
    private boolean mKeyboardShowing = false;
    // Current size of the root view
    protected double mScreenWidth;
    /**
     * Both start from MiApp's screen size in initData; the global layout listener overwrites them
     * whenever the decor view's size differs, and resetView calls read them to refit the video.
     */
    protected double mScreenHeight;
    /**
     * Twice the measured keyboard height while the keyboard is shown, 0 otherwise; it bounds how
     * far singleFingerScroll can move the surface.
     */
    private float mKeyboardHeight = 0;
    private LinearLayout mViewButtonsLl;
    private HorizontalScrollView mViewUtilsScroll;
    private LinearLayout mOptionsBtnLl;
    private LinearLayout mKeyboardBtnLl;
    private KeyboardEditText mKeyboardEditText;
    private InputMethodManager mInputMethodManager;
    private LinearLayout mSettingsBtnLl;
    private LinearLayout mDisconnectBtnLl;
    private LinearLayout mRecordingBtnLl;
    private TextView mRecordingBtnDescriptionTv;
    private LinearLayout mCaptureBtnLl;
    private LinearLayout mMouseBtnLl;
    private TextView mMouseBtnDescriptionTv;
    private DraggableMouserView mDraggableMouserView;
    private LinearLayout mMouserTopLl;
    /**
     * Last visible window height seen by the layout listener; 0 means no baseline yet, so the next
     * layout pass only records a height and returns. It is zeroed on a width change and when the
     * activity is destroyed.
     */
    private int mRootViewVisibleHeight = 0;
    private FrameLayout mConnectionStateFl;
    private TextView mRetryConnectTv;
    private TextView mEnterMainTv;
    private LinearLayout mConnectionStateLl;
    private FrameLayout mMainMenuCv;
    private ImageView mExpandArrowIv;
    /**
     * Main-looper handler that runs the recording ticker, the delayed hides of notices, the
     * 20-second connection timeout, the back-press reset and work posted by bus observers.
     */
    private Handler mMainHandler;
    /**
     * Low-latency Wi-Fi lock; it is acquired in onResume only when not already held and released
     * in onPause, so it is held only while the screen is in the foreground.
     */
    private WifiManager.WifiLock mWifiLock;
    private ImageView mAbnormalSettingBtnIv;
    private View mShortcutKeyView;
    /**
     * Shortcuts waiting to be pinned; entries arrive from the create_shortcut_event topic, and
     * onResume retries the first one when ShortcutHelper reports the permission granted.
     */
    private final List<Shortcuts> mShortcutList = new ArrayList<>();
    private final ApplicationConfig mConfig = ApplicationConfig.getInstance();
    /**
     * Double-back-to-exit flag: the first back press sets it and shows a toast, and a posted task
     * clears it after 2000 ms, so only a second press within that window quits.
     */
    private boolean mExitCheck = false;
    private Debounce mRetryConnectDebounce = new Debounce();
    /**
     * Target of the retry debounce; asks the connection manager to try connecting again.
     */
    private void retryConnectDebounceFun() {
        mConnectionStateManager.tryAgain();
    }
    private Debounce mCaptureScreenDebounce = new Debounce();
    private Debounce mRecordingScreenDebounce = new Debounce();
    private AlertDialog mCustomDialog;
    private AlertDialog mMonitorDialog;
    private AlertDialog mServerBusyDialog;
    /**
     * Timer that hides the file-received notice after 10 seconds; a new notice cancels the running
     * one before starting its own.
     */
    private CountDownTimer mFileReceiveTimer;
    /**
     * Read from the launch intent; when true, onCreate returns before initializing the connection
     * library, and the network observer moves to SplashActivity once the network returns.
     */
    private boolean mIsFromSplash = false;
    private XiaomiAccountManager mXiaomiAccountManager;
    private MainSurfaceManager mSurfaceManager;
    private PopupWindow mOptionsPopupWindow;
    private View mPowerOffBtn;
    private View mRebootBtn;
    private View mLockScreenBtn;
    /**
     * Monitor layout last applied to the surface; updateMonitorInfo compares new info against it
     * with equals so an unchanged layout does not reset the view or close the dialog.
     */
    private MediaInfo mMediaInfo;

    /**
     * Monitor index picked in the selection dialog, or -1 when nothing different from the current
     * monitor has been picked.
     */
    private int mSelectedIndex = -1;
    /**
     * Request code for the document picker started from the file-received notice and matched in
     * onActivityResult.
     */
    private static final int PICK_FILE_REQUEST = 0x1024;

    private static final String EXTRA_CONNECTION_STATUS = "connection_status";
    private static final String EXTRA_IS_FROM_SPLASH = "is_from_splash";

    /**
     * Seconds shown by the recording ticker; startRecording zeroes it and each tick increments it
     * after display.
     */
    private int mTotalRecordingSeconds = 0;

    /**
     * Recording ticker: each run shows the elapsed time, then increments the counter and re-posts
     * itself one second later, so the first frame reads 00:00:00 and the third reads 00:00:02. It
     * runs until stopRecording removes it from the handler.
     */
    private final Runnable mStartRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecordingScreenTv != null) {
                final String formatTime = prettySeconds(mTotalRecordingSeconds);
                mRecordingScreenTv.setText(formatTime);
                mTotalRecordingSeconds++;
                mMainHandler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Hides the recording banner and its stop icon; stopRecording posts it 2 seconds late so the
     * stopped text stays visible that long, and startRecording removes it so a pending hide cannot
     * close a new banner.
     */
    private final Runnable mStopRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            if (mRecordingScreenRl != null) {
                mRecordingScreenRl.setVisibility(View.GONE);
            }
            if (mRecordingScreenIv != null) {
                mRecordingScreenIv.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Shared DisplayMetrics refilled in onWindowFocusChanged and onConfigurationChanged;
     * mWidthPixels holds the width seen last so a configuration change can tell whether the width
     * really changed.
     */
    private DisplayMetrics metrics;
    private int mWidthPixels;
    /**
     * Callbacks from MainSurfaceManager that translate view-space gestures into PC input and apply
     * zoom and pan to the surface. The three fields below are state shared across calls: the
     * current pan offset on each axis and the current scale.
     */
    private final MainSurfaceManager.SendMouseListener mSendListener = new MainSurfaceManager.SendMouseListener() {
        float lastTranslationX = 0;
        float lastTranslationY = 0;
        float currentScale = 1.0f;
        @Override
        public void touchEvent(Float x, Float y, MotionEventType motionType) {
            if (x != null && y != null) {
                final int[] loc = new int[2];
                // Use the position of the SurfaceView itself
                if (mSurfaceManager != null && mSurfaceManager.getSurface() != null) {
                    mSurfaceManager.getSurface().getLocationInWindow(loc);
                }
                GLog.d(TAG, "touchEvent location=" + loc[0] + "," + loc[1]);
                mMouseCursorIv.setX(x * currentScale + loc[0]);
                mMouseCursorIv.setY(y * currentScale + loc[1]);
            }
            // The cursor is shown only for SCREEN-type motion and only when isSupportMiIOT() is
            // false; any other motion type hides it.
            if (motionType == MotionEventType.SCREEN) {
                mMouseCursorIv.setVisibility(ApplicationConfig.getInstance().isSupportMiIOT() ? View.INVISIBLE : View.VISIBLE);
            } else {
                mMouseCursorIv.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onScale(Float scaleFactor) {
            if (currentScale == scaleFactor) {
                GLog.d(TAG, "onScale Skip! currentScale: " + currentScale);
                return;
            }
            currentScale = scaleFactor;
            // Reset the translation when the scale changes
            if (lastTranslationX != 0 || lastTranslationY != 0) {
                lastTranslationX = 0;
                lastTranslationY = 0;
                scrollContent(0, 0);
            }
            GLog.d(TAG, "onScale currentScale=" + currentScale);
            if (mSurfaceManager != null && mSurfaceManager.getSurface() != null) {
                mSurfaceManager.getSurface().setScaleX(scaleFactor);
                mSurfaceManager.getSurface().setScaleY(scaleFactor);
            }
        }

        @Override
        public void scrollContent(float dx, float dy) {
            float targetTranslationX = lastTranslationX - dx;
            float targetTranslationY = lastTranslationY - dy;
            // Scale minus one is the fraction of size the zoom adds; because the view scales about
            // its centre, half of that extra lies on each side, which is why both clamps divide by
            // 2.
            float workScaleFactor = currentScale - 1.0f;
            if (mSurfaceManager == null || mSurfaceManager.getSurface() == null) {
                return;
            }
            // Clamp the translation to the scaled edges
            if (Math.abs(targetTranslationX) >= mSurfaceManager.getSurface().getWidth() * workScaleFactor / 2) {
                // When the target reaches or passes the edge, the translation is pinned to the
                // edge. For example, at width 1000 and scale 1.5, a stored 100 with dx = -200
                // gives a target of 300, so the translation becomes 250.
                float realDx = targetTranslationX < 0 ? -workScaleFactor * mSurfaceManager.getSurface().getWidth()
                        : workScaleFactor * mSurfaceManager.getSurface().getWidth();
                lastTranslationX = realDx / 2;
                mSurfaceManager.getSurface().setTranslationX(lastTranslationX);
            } else {
                lastTranslationX = targetTranslationX;
                mSurfaceManager.getSurface().setTranslationX(lastTranslationX);
            }

            // Same clamp on the vertical axis; for example at height 800 and scale 2.0 the limit
            // is 400, so a target of -450 is pinned to -400.
            if (Math.abs(targetTranslationY) >= mSurfaceManager.getSurface().getHeight() * workScaleFactor / 2) {
                float realHeight = targetTranslationY < 0 ? -workScaleFactor * mSurfaceManager.getSurface().getHeight() / 2
                        : workScaleFactor * mSurfaceManager.getSurface().getHeight() / 2;
                lastTranslationY = realHeight;
                mSurfaceManager.getSurface().setTranslationY(lastTranslationY);
            } else {
                lastTranslationY = targetTranslationY;
                mSurfaceManager.getSurface().setTranslationY(lastTranslationY);
            }
        }

        @Override
        public void sendMouse(MouseInfo mouseInfo) {
            // Only type-0 events carry coordinates to map; other types go out unchanged. A missing
            // coordinate makes both null so the PC receives no partial position.
            if (mouseInfo.getType() == 0) {
                if (mouseInfo.getX() != null && mouseInfo.getY() != null) {
                    // Map the view coordinates back to the source video coordinates
                    mouseInfo.setX((float) (mouseInfo.getX() * mSurfaceManager.getSurfaceScaleX()));
                    mouseInfo.setY((float) (mouseInfo.getY() * mSurfaceManager.getSurfaceScaleY()));
                } else {
                    mouseInfo.setX(null);
                    mouseInfo.setY(null);
                }
            }
            mConnectionStateManager.sendMouseEvent(mouseInfo);
        }

        @Override
        public void sendHIDTouchPadReport(HIDTouchPad report) {
            mConnectionStateManager.sendTouchPadEvent(report);
        }

        @Override
        public void sendHIDTouchScreenReport(HIDTouchScreen report) {
            // View coordinates become source pixels through the surface scale, then a fraction of
            // the source size, then the HID touch range; for example x 500, scale 2.0 and source
            // width 2000 give 0.5 of TOUCH_PHYSICAL_MAX. The short cast drops the fraction.
            report.x = (short) (report.x * mSurfaceManager.getSurfaceScaleX() / mSurfaceManager.getSurfaceSourceWidth() * HIDTouchScreen.Flag.TOUCH_PHYSICAL_MAX.getValue());
            report.y = (short) (report.y * mSurfaceManager.getSurfaceScaleY() / mSurfaceManager.getSurfaceSourceHeight() * HIDTouchScreen.Flag.TOUCH_PHYSICAL_MAX.getValue());
            mConnectionStateManager.sendTouchScreenEvent(report);
        }

        @Override
        public void sendHIDPenReport(HIDStylus report) {
            // Same mapping as the touch-screen report, but each axis uses its own pen logical
            // maximum from HIDStylus.TouchFlag.
            report.x = (short) (report.x * mSurfaceManager.getSurfaceScaleX() / mSurfaceManager.getSurfaceSourceWidth() * HIDStylus.TouchFlag.PEN_X_LOGICAL_MAX.getValue());
            report.y = (short) (report.y * mSurfaceManager.getSurfaceScaleY() / mSurfaceManager.getSurfaceSourceHeight() * HIDStylus.TouchFlag.PEN_Y_LOGICAL_MAX.getValue());
            mConnectionStateManager.sendPenEvent(report);
        }

        @Override
        public void singleFingerScroll(float dx, float dy) {
            // While the keyboard is shown, a single finger scroll moves the surface up and down
            if (mKeyboardShowing) {
                // The allowed push is the keyboard height plus twice the gesture inset plus 110
                // dp, and each finger delta counts 1.2 times, so dy = 50 adds 60; the result is
                // clamped to 0 at the low end before being applied as the surface's top margin.
                int marginBottom = mNavigationBarHeight * 2 + (int) UnitConverseUtils.dp2px(110);
                mGestureMoveY += dy * 1.2;
                if (mGestureMoveY <= 0) {
                    mGestureMoveY = 0f;
                }
                if (mGestureMoveY > mKeyboardHeight + marginBottom) {
                    mGestureMoveY = mKeyboardHeight + marginBottom;
                }
                setMargin(0, (int) mGestureMoveY);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        metrics = new DisplayMetrics();
        // Draws edge to edge and hides the system bars; the chosen behaviour lets a swipe reveal
        // them only transiently.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final WindowInsetsController insetsController = getWindow().getDecorView().getWindowInsetsController();
        if (insetsController != null) {
            insetsController.hide(WindowInsetsCompat.Type.systemBars());
            insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }

        setContentView(R.layout.activity_miactivity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        GLog.v(TAG, "onCreate");
        // The foreground service is started from the application context, so it is not tied to
        // this activity instance.
        getApplicationContext().startForegroundService(new Intent(getApplicationContext(), MiRdpForegroundService.class));

        mSurfaceManager = new MainSurfaceManager(this);
        initView();
        initData();
        initMsgBus();
        mInputMethodManager = getSystemService(InputMethodManager.class);
        mWifiLock = getSystemService(WifiManager.class).createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "MiRemoteControl");
        mMainHandler = new Handler(Looper.getMainLooper());

        // From TIRAMISU on the typed getParcelableExtra is used; older releases need the untyped
        // call and a cast.
        final DeviceBoundInfo deviceBoundInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? getIntent().getParcelableExtra(EXTRA_CONNECTION_STATUS, DeviceBoundInfo.class)
                : (DeviceBoundInfo) getIntent().getParcelableExtra(EXTRA_CONNECTION_STATUS);
        mIsFromSplash = getIntent().getBooleanExtra(EXTRA_IS_FROM_SPLASH, false);
        mConnectionStateManager = ConnectionStateManager.getInstance();
        FileTransferManager.getInstance().init(this);
        if (mIsFromSplash) {
            return;
        }
        mConnectionStateManager.initLib(deviceBoundInfo);
        if (!mConnectionStateManager.isPcConnected()) {
            // PC not ready, display corresponding UI status
            displayCurrentConnectionState();
        } else {
            // PC is ready, hide mask view
            mConnectionStateLl.setVisibility(View.GONE);
            // set MainMenuCv importantForAccessibility to yes
            mMainMenuCv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
        OneTrackUtil
                .getInstance(getApplicationContext())
                .connectRemoteControl(ApplicationConfig.getInstance().getAccountId());
        // The account listener is registered here and removed in onDestroy; it reacts only when
        // the account list becomes empty.
        XiaomiAccountManager.setup(MiApp.getInstance(), true);
        mXiaomiAccountManager = XiaomiAccountManager.get(this);
        mXiaomiAccountManager.addOnAccountsUpdatedListener(updateListener, null, true);
    }

    /**
     * The layout listener is attached again each time the activity starts, replacing the earlier
     * one. With the PC connected, the
     * surface is bound and a decoder is created again, because onStop destroyed the decoder.
     */
    @Override
    protected void onStart() {
        // Re-registers the global layout listener each time the activity starts, since
        // rootViewGlobalLayoutListener removes any earlier one before adding a new one.
        super.onStart();
        GLog.v(TAG, "onStart");
        mConnectionStateManager.updateAutoClose();
        rootViewGlobalLayoutListener();

        // After returning to the foreground, the surface is created again, and decoder needs to be reset
        if (mConnectionStateManager.isPcConnected()) {
            mSurfaceManager.bindSurface(mMainSurface, mDraggableMouserView, mSendListener);
            mConnectionStateManager.createMediaCodec(mMainSurface);
            updateMonitorInfo();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GLog.v(TAG, "onResume");
        if (!mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
        handleOthersLaunch(true);

        // Check if shortcut permission is granted
        try {
            if (ShortcutHelper.checkPermission(this)) {
                if (!mShortcutList.isEmpty()) {
                    createShortcut(mShortcutList.get(0));
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            GLog.e(TAG, e.toString());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        GLog.v(TAG, "onPause");
        if (mWifiLock.isHeld()) {
            mWifiLock.release();
        }
        KeyboardUtils.hideKeyboard(RemoteControlActivity.this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GLog.v(TAG, "onStop");
        if (mConnectionStateManager.isPcConnected()) {
            mConnectionStateManager.destroyMediaCodec();

            if (mConnectionStateManager.isRecording()) {
                mConnectionStateManager.stopRecording();
                stopRecording();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        GLog.v(TAG, "onDestroy");
        mRetryConnectDebounce.destory();
        mRetryConnectDebounce = null;
        mRecordingScreenDebounce.destory();
        mRecordingScreenDebounce = null;
        mCaptureScreenDebounce.destory();
        mCaptureScreenDebounce = null;
        mSurfaceManager.release();

        if (mXiaomiAccountManager != null) {
            mXiaomiAccountManager.removeOnAccountsUpdatedListener(updateListener);
        }
        stopScheduledTask();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        GLog.v(TAG, "onMultiWindowModeChanged");

        if (null != mOptionsPopupWindow) {
            mOptionsPopupWindow.dismiss();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        GLog.v(TAG, "onSaveInstanceState");
        mConfig.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        GLog.v(TAG, "onRestoreInstanceState");
        mConfig.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        GLog.d(TAG, "mWidthPixels = " + mWidthPixels + ",metrics.widthPixels = " + metrics.widthPixels);
        if (mWidthPixels != metrics.widthPixels) {
            mWidthPixels = metrics.widthPixels;
            // The width changed: reset the keyboard state
            mRootViewVisibleHeight = 0;
            // Clear the focus of the input field
            mKeyboardEditText.setFocusable(false);
            mKeyboardEditText.setFocusableInTouchMode(false);
            mKeyboardEditText.clearFocus();
            // Remove the shortcut key bar
            mActivityRootCl.removeView(mShortcutKeyView);
            // Reset the surface margin
            initSurfaceViewMargin();
            // Hide the soft keyboard after a short delay
            mKeyboardEditText.postDelayed(() -> {
                try{
                    mInputMethodManager.hideSoftInputFromWindow(mKeyboardEditText.getWindowToken(), 0);
                } catch (Exception ignore) {
                }
            }, 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GLog.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
        if (requestCode == PICK_FILE_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                // Open the selected file with a chosen app
                Uri uri = data.getData();
                if (null != uri) {
                    File file = new File(uri.getPath());
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.VIEW");
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    String filePath = FileUtils.getMIMEType(file);
                    // Grant read permission on the uri
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setDataAndType(uri, filePath);
                    startActivity(Intent.createChooser(intent, getString(R.string.select_program_to_open)));

                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // On gaining focus the current width becomes the baseline for onConfigurationChanged and
        // the clipboard is offered to the PC; losing focus does nothing.
        super.onWindowFocusChanged(hasFocus);
        GLog.d(TAG, "onWindowFocusChanged* hasFocus: " + hasFocus);
        if (hasFocus) {
            // Record the current window width
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            mWidthPixels = metrics.widthPixels;
            // Sync the clipboard with the PC
            mConnectionStateManager.sendClipData();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int action = event.getAction();
        final int keyCode = event.getKeyCode();
        GLog.d(TAG, "dispatchKeyEvent: keyCode: " + keyCode + ", action: " + action);
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getDeviceId() < 0)) {
            return super.dispatchKeyEvent(event);
        }

        // Volume keys are not sent to the PC
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            GLog.d(TAG, "not dispatchKeyEvent: keyCode: " + keyCode);
            return false;
        }

        // A down event carries the HID usage id from HidKeyMatcher; an up event carries only the
        // label. Actions other than down and up are swallowed without sending.
        if ((event.getSource() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
            String keyLabel = KeyCharUtils.getKeyLabelForKeyCode(keyCode);
            int usageId = HidKeyMatcher.filter(keyCode);

            GLog.d(TAG, "dispatchKeyEvent: KeyCode: " + keyCode + " KeyLabel: " + keyLabel + ", UsageId: " + usageId + ", Action: " + action);
            List<KeyboardInfo> phyList = new ArrayList<>();
            KeyboardInfo keyboardInfo = new KeyboardInfo();
            keyboardInfo.setStr(keyLabel);
            if (action == KeyEvent.ACTION_DOWN) {
                // 1 = key down
                keyboardInfo.setAction(1);
                keyboardInfo.setUsageId(usageId);
            } else if (action == KeyEvent.ACTION_UP) {
                // 0 = key up
                keyboardInfo.setAction(0);
            } else {
                return true;
            }
            phyList.add(keyboardInfo);
            sendKeyboardEventSafe(KeyboardType.SINGLE, KeyboardVirtual.PHYSICAL, phyList);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (mExitCheck) {
            mConnectionStateManager.sendStopRequest();
            mConnectionStateManager.quitRemoteControl(131);
            LoginHandler.setStartState();
            DeviceUtil.quitAppFromRunningState(RemoteControlActivity.this);
            super.onBackPressed();
        } else {
            mExitCheck = true;
            Toast.makeText(RemoteControlActivity.this, R.string.hit_it_again, Toast.LENGTH_SHORT).show();
            mMainHandler.postDelayed(() -> mExitCheck = false, 2000);
        }
    }

    private void initView() {
        // Looks up every view, starts with the connection overlay shown and the menu hidden from
        // accessibility, hooks the edit text to the PC, and installs the drag-and-drop and
        // window-insets listeners on the root layout.
        mActivityRootCl = findViewById(R.id.root_layout);
        mKeyboardEditText = findViewById(R.id.input);
        mMainSurface = findViewById(R.id.main_texture_view);
        mMouseCursorIv = findViewById(R.id.ic_mouser_cursor);
        // Uses the same isSupportMiIOT() rule as touchEvent, so the cursor's first visibility
        // matches what touch events later set.
        mMouseCursorIv.setVisibility(ApplicationConfig.getInstance().isSupportMiIOT() ? View.INVISIBLE : View.VISIBLE);
        mFileSenderRl = findViewById(R.id.file_sender);
        mFileSenderPercentTv = findViewById(R.id.file_sender_percent);
        mFileSenderPb = findViewById(R.id.file_sender_progress);
        mFileReceiveLl = findViewById(R.id.ll_file_receive);
        mFileReceiveTitleTv = findViewById(R.id.tv_file_receive_title);
        mRecordingScreenRl = findViewById(R.id.llLuPing);
        mRecordingScreenIv = findViewById(R.id.ivLuPing);
        mRecordingScreenTv = findViewById(R.id.tvLuPing);
        mCaptureScreenRl = findViewById(R.id.llJP);
        mCaptureScreenTv = findViewById(R.id.tvJp);
        mSendFileNoticeRl = findViewById(R.id.llFileSendNotice);
        mSendFileNoticeTv = findViewById(R.id.tvFileSendNotice);
        mMainMenuCv = findViewById(R.id.ll_main_menus);
        mViewButtonsLl = findViewById(R.id.view_buttons);
        mViewUtilsScroll = findViewById(R.id.view_utils_scroll);
        mOptionsBtnLl = findViewById(R.id.btn_adjustments);
        mSettingsBtnLl = findViewById(R.id.btn_settings);
        mRecordingBtnLl = findViewById(R.id.btn_computer_camera);
        mRecordingBtnDescriptionTv = findViewById(R.id.tv_computer_camera);
        mCaptureBtnLl = findViewById(R.id.btn_camera);
        mKeyboardBtnLl = findViewById(R.id.btn_keyboard);
        mMouseBtnLl = findViewById(R.id.btn_mouse);
        mScreenMonitorLl = findViewById(R.id.btn_monitor);
        mMouseBtnDescriptionTv = findViewById(R.id.tvMouser);
        mDisconnectBtnLl = findViewById(R.id.btn_close);
        mExpandMenuBtnLl = findViewById(R.id.btn_expand_menus);
        mExpandArrowIv = findViewById(R.id.iv_chevrons);
        mDraggableMouserView = findViewById(R.id.draggableMouserView);
        mMouserTopLl = findViewById(R.id.ll_mouser_top);
        mConnectionStateLl = findViewById(R.id.connection_status);
        mConnectionStateFl = findViewById(R.id.frameLayout);
        mRetryConnectTv = findViewById(R.id.btn_reconnect);
        mEnterMainTv = findViewById(R.id.btn_enter_main);
        mAbnormalSettingBtnIv = findViewById(R.id.btn_setting);

        // Display the connection status page by default
        mConnectionStateLl.setVisibility(View.VISIBLE);
        // set MainMenuCv importantForAccessibility to no, hiding descendants
        mMainMenuCv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        editTextOnChanged();

        // Drag a file onto the view to send it
        mActivityRootCl.setOnDragListener((v, event) -> {
            // Start, enter, exit and end return true so the root keeps receiving the drag and gets
            // the drop; location events fall through and return false.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                case DragEvent.ACTION_DRAG_ENTERED:
                case DragEvent.ACTION_DRAG_EXITED:
                case DragEvent.ACTION_DRAG_ENDED:
                    return true;
                case DragEvent.ACTION_DROP:
                    // Permission for the dropped content uris is requested before the clip data is
                    // read; a drop with more than one item is refused with a notice, and an empty
                    // clip does nothing.
                    requestDragAndDropPermissions(event);
                    ClipData clipData = event.getClipData();
                    if (clipData.getItemCount() > 1) {
                        // Only one file is allowed to be dragged at a time.
                        showFileToast(getString(R.string.please_select_a_file_to_send_each_time));
                        return true;
                    }

                    if (clipData.getItemCount() > 0) {
                        // A transfer already running blocks the drop with a notice and an
                        // in-progress report; otherwise only the first item's uri goes to
                        // sendFiles.
                        if (FileTransferManager.getInstance().isRunning()) {
                            showFileToast(getString(R.string.transmitting_file_please_wait));
                            OneTrackUtil
                                    .getInstance(getApplicationContext())
                                    .fileTransferInProgress(ApplicationConfig.getInstance().getAccountId());
                            GLog.d(TAG, "FileTransfer is pending, user try to add transfer again !!!");
                            return true;
                        }
                        Uri uri = clipData.getItemAt(0).getUri();
                        sendFiles(uri);
                    }

                    return true;
                case DragEvent.ACTION_DRAG_LOCATION:
                default:
                    break;
            }
            return false;
        });

        // Record the bottom gesture inset
        mActivityRootCl.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
                // Stores the bottom gesture inset for singleFingerScroll and consumes the system
                // window insets so children do not apply them again.
                mNavigationBarHeight = windowInsets.getSystemGestureInsets().bottom;
                return windowInsets.consumeSystemWindowInsets();
            }
        });
    }

    private void initData() {
        // Reconnect button click event
        mRetryConnectTv.setOnClickListener(v -> mRetryConnectDebounce.debounce(() -> {
            GLog.d(TAG, "Retry Connect Debounce");
            retryConnectDebounceFun();
        }, 1000));

        // Drag the floating menu vertically; a tap expands or collapses it
        mExpandMenuBtnLl.setOnTouchListener(new View.OnTouchListener() {
            // Record the moving state of the view
            private boolean isMoving = false;
            // Starting Y coordinate of the move
            private float startY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float currentY = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Record the starting point
                        startY = currentY;
                        isMoving = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(currentY - startY) > 10) {
                            isMoving = true;
                        }
                        if (isMoving) {
                            if (MiApp.mWindowHeight - currentY > UnitConverseUtils.dp2px(80) && currentY > UnitConverseUtils.dp2px(80)) {
                                mMainMenuCv.setY(currentY - (v.getHeight() >> 1));
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap without moving toggles the menu
                        if (!isMoving) {
                            if (mViewUtilsScroll.getVisibility() == View.VISIBLE) {
                                mViewUtilsScroll.setVisibility(View.GONE);
                                mExpandArrowIv.setImageResource(R.drawable.ic_chevrons_left);
                                mExpandMenuBtnLl.setContentDescription(getString(R.string.expand));
                                mOptionsBtnLl.setSelected(false);
                            } else {
                                mViewUtilsScroll.setVisibility(View.VISIBLE);
                                mExpandArrowIv.setImageResource(R.drawable.btn_chevrons);
                                mExpandMenuBtnLl.setContentDescription(getString(R.string.collapse));
                            }
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });

        // Options popup
        mOptionsBtnLl.setOnClickListener(v -> {
            // Marks the options button selected while the popup is open; the popup's dismiss
            // listener clears it again.
            mOptionsBtnLl.setSelected(true);
            showOptionsPopup(mOptionsBtnLl);
        });
        mKeyboardBtnLl.setOnClickListener(v -> {
            showKeyboard();
        });

        // Returning true consumes key events the field would otherwise handle; text reaches the PC
        // through the keyboard listener added in editTextOnChanged instead.
        mKeyboardEditText.setOnKeyListener((v, keyCode, event) -> {
            // Consume key events on the input field
            return true;
        });

        mMouseBtnLl.setOnClickListener(v -> {
            OneTrackUtil
                    .getInstance(getApplicationContext())
                    .openVirtualMouse(ApplicationConfig.getInstance().getAccountId());
            // The button's selected state is the source of truth: it is flipped first and the
            // panel is shown or hidden to match.
            mMouseBtnLl.setSelected(!mMouseBtnLl.isSelected());
            showMouseIfNeeded(mMouseBtnLl.isSelected());
        });

        mScreenMonitorLl.setOnClickListener(v -> {
            OneTrackUtil
                    .getInstance(getApplicationContext())
                    .switchPcScreen(ApplicationConfig.getInstance().getAccountId());
            // Flips the monitor button's selection and opens or closes the monitor dialog to
            // match; showMonitorDialog may clear the selection again.
            mScreenMonitorLl.setSelected(!mScreenMonitorLl.isSelected());
            showMonitorDialog(mScreenMonitorLl.isSelected());
        });

        // region Mouse view
        mDraggableMouserView.findViewById(R.id.mouser_hint).setOnClickListener(v -> {
            adjustMouserLayout();
            mMouserTopLl.setVisibility(View.VISIBLE);
            mDraggableMouserView.setVisibility(View.INVISIBLE);
        });

        mMouserTopLl.setOnClickListener(v -> {
            mDraggableMouserView.setVisibility(View.VISIBLE);
            mMouserTopLl.setVisibility(View.GONE);
        });
        // endregion

        mDisconnectBtnLl.setOnClickListener(v -> {
            showDisconnectDialog();
        });

        mSettingsBtnLl.setOnClickListener(v -> {
            SettingsActivity.startSettingActivity(RemoteControlActivity.this);
        });

        mAbnormalSettingBtnIv.setOnClickListener(v -> {
            SettingsActivity.startSettingActivity(RemoteControlActivity.this);
        });

        // Screenshot and recording taps are each debounced to 600 ms, so a quick double tap cannot
        // start two captures or toggle recording twice.
        mCaptureBtnLl.setOnClickListener(v -> {
            mCaptureScreenDebounce.debounce(() -> {
                captureScreen();
            }, 600);
        });

        mRecordingBtnLl.setOnClickListener(v -> {
            mRecordingScreenDebounce.debounce(() -> {
                recordingScreen();
            }, 600);
        });

        // The banner's stop icon stops recording in the connection manager first, then clears the
        // button and updates the banner.
        mRecordingScreenIv.setOnClickListener(v -> {
            mConnectionStateManager.stopRecording();
            mRecordingBtnLl.setSelected(false);

            stopRecording();
        });

        // Seeds the stored screen size from MiApp before any layout pass; the layout listener
        // replaces it once the decor view is measured.
        mScreenWidth = MiApp.mScreenWidth;
        mScreenHeight = MiApp.mScreenHeight;
        GLog.v(TAG, "Current Screen=" + mScreenWidth + "x" + mScreenHeight);
    }

    private void rootViewGlobalLayoutListener() {
        // Drops the previous listener, if any, so repeated onStart calls leave exactly one
        // registered on the decor view.
        if (mRootView != null && mGlobalLayoutListener != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        mRootView = getWindow().getDecorView();
        // Track size changes and show or hide the keyboard bar
        mGlobalLayoutListener = () -> {
            // The activity is already destroyed
            if (isDestroyed()) {
                mRootViewVisibleHeight = 0;
                return;
            }
            int newWidth = mRootView.getWidth();
            int newHeight = mRootView.getHeight();

            // The int view size is compared with the stored double size; any difference in either
            // dimension counts as a resize.
            if (newWidth != mScreenWidth || newHeight != mScreenHeight) {
                GLog.v(TAG, "Current Screen newSize: " + newWidth + "x" + newHeight);
                setHorizontalScrollViewWidth(newWidth);
                mScreenWidth = newWidth;
                mScreenHeight = newHeight;
                if (mSurfaceManager != null && mSurfaceManager.getSurface() != null) {
                    mSurfaceManager.getSurface().resetView(mScreenWidth, mScreenHeight);
                }
            }

            Rect r = new Rect();
            // Get the current visible area of the window
            mRootView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();

            if (mRootViewVisibleHeight == 0) {
                mRootViewVisibleHeight = visibleHeight;
                return;
            }

            // Skip while the configuration is changing
            if (isChangingConfigurations()) {
                return;
            }

            // Skip if the visible height has not changed
            if (mRootViewVisibleHeight == visibleHeight) {
                return;
            }

            GLog.v(TAG, "visibleHeight：" + visibleHeight + "，mRootViewVisibleHeight：" + mRootViewVisibleHeight);

            // For example a baseline of 1600 and a visible height of 1000 gives 600, which is over
            // 200, so the bar is shown 600 px up and mKeyboardHeight becomes 1200; returning to
            // 1600 takes the hide branch. In multi-window mode any change of more than 200 px
            // takes the hide branch, whichever way it goes.
            int heightDifference = mRootViewVisibleHeight - visibleHeight;
            if ((mRootViewVisibleHeight - visibleHeight > 200) && !isInMultiWindowMode() && !isDestroyed()) {
                // Keyboard shown
                mRootViewVisibleHeight = visibleHeight;
                // Keeps the largest difference seen, so the bar is placed by the tallest keyboard
                // measured so far rather than by a smaller later reading.
                mMaxHeightDifference = Math.max(mMaxHeightDifference, heightDifference);
                showAViewOverKeyBoard(true, mMaxHeightDifference);
            } else if (((visibleHeight - mRootViewVisibleHeight > 200) || isInMultiWindowMode())) {
                // Keyboard hidden, restore the surface margin
                mRootViewVisibleHeight = visibleHeight;
                showAViewOverKeyBoard(false, 0);
                initSurfaceViewMargin();
            }

        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);
    }

    private void setHorizontalScrollViewWidth(int newWidth) {
        // Sizes the scrollable toolbar by window width: at least 1800 px wraps its content, at
        // least 1000 px takes two thirds (1200 gives 800), and anything narrower leaves 20 px. The
        // change is posted so it is applied outside the current layout pass.
        if (null == mViewUtilsScroll) {
            return;
        }
        mViewUtilsScroll.post(() -> {
            ViewGroup.LayoutParams params = mViewUtilsScroll.getLayoutParams();
            if (newWidth >= 1800) {
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else if (newWidth >= 1000) {
                params.width = (int) Math.round(newWidth * 2.0 / 3);
            } else {
                params.width = newWidth - 20;
            }
            mViewUtilsScroll.setLayoutParams(params);
        });
    }

    // Forward virtual keyboard input to the PC
    private void editTextOnChanged() {
        // Starts the field empty, then forwards every event from the custom keyboard listener to
        // the PC as a single-item virtual list carrying the event's type and string.
        if (mKeyboardEditText == null) {
            return;
        }

        // Clear any initial input
        mKeyboardEditText.setText("");
        mKeyboardEditText.addKeyboardListener((type, str) -> {
            KeyboardInfo info = new KeyboardInfo();
            info.setStr(str);
            sendKeyboardEventSafe(type, KeyboardVirtual.VIRTUAL, Collections.singletonList(info));
        });
    }

    public void sendKeyboardEventSafe(KeyboardType type, KeyboardVirtual virtual, List<KeyboardInfo> list) {
        // Thin pass-through with no checks of its own; all keyboard paths in this activity send
        // through it.
        mConnectionStateManager.sendKeyboardEvent(type, virtual, list);
    }

    private void displayCurrentConnectionState() {
        // Cancels any pending timeout, then chooses the overlay layout and button set from the UI
        // status. The server-busy case only raises the dialog and keeps the previous layout, while
        // unknown statuses dismiss that dialog, show the connecting layout and arm a new 20-second
        // timeout. The overlay is then shown and the menu hidden from accessibility.
        stopScheduledTask();
        final ConnectionStatus uiStatus = mConnectionStateManager.getConnectionInfo().getUiStatus();
        switch (uiStatus) {
            case CONNECTED_PAD:
                displayConnectionStateWithLayoutId(R.layout.include_connection_pc_unfind);
                displayButtonsAbnormal();
                break;
            case CONNECTED_PC_OFFLINE:
                displayConnectionStateWithLayoutId(R.layout.include_connection_pc_offline);
                displayButtonsAbnormal();
                break;
            case CONNECTED_PC_DISABLE_RDP:
                displayConnectionStateWithLayoutId(R.layout.include_connected_pcdisablerdp);
                displayButtonsAbnormal();
                break;
            case CONNECTED_NO_NETWORK:
                displayConnectionStateWithLayoutId(R.layout.include_no_network);
                displayButtonsAbnormal();
                break;
            case CONNECTED_SERVER_BUSY:
                showServerBusyDialog(true);
                break;
            case CONNECTED_PAD_AND_PC:
                displayConnectionStateWithLayoutId(R.layout.include_connection_pc_bind_success);
                displayButtonsBound();
                break;
            default:
                showServerBusyDialog(false);
                // Connecting: hide all buttons
                displayConnectionStateWithLayoutId(R.layout.include_connecting);
                // If still not connected after 20 seconds, send an Azure push and show the offline state
                startScheduledTask();
                displayButtonsConnecting();
                break;
        }
        mConnectionStateLl.setVisibility(View.VISIBLE);
        // set MainMenuCv importantForAccessibility to no, hiding descendants
        mMainMenuCv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // If the UI ticker is still posted but the connection manager reports no recording, the
        // banner is stopped so it does not keep counting after a state change.
        // Handler.hasCallbacks needs API 29.
        if (mMainHandler != null && mMainHandler.hasCallbacks(mStartRecordingRunnable)) {
            if (!mConnectionStateManager.isRecording()) {
                GLog.i(TAG, "State changed and native-record is stopped, must cancel UI-recording.");
                stopRecording();
            }
        }
    }

    /**
     * Replace the connection state view
     */
    private void displayConnectionStateWithLayoutId(int layoutId) {
        // Keeps exactly one child in the frame; the layout is inflated with no parent and then
        // added with the frame's default layout params.
        mConnectionStateFl.removeAllViews();
        View connectionState = getLayoutInflater().inflate(layoutId, null);
        mConnectionStateFl.addView(connectionState);

    }

    /**
     * Hides all three overlay buttons while a connection attempt is in progress.
     */
    private void displayButtonsConnecting() {
        mRetryConnectTv.setVisibility(View.GONE);
        mAbnormalSettingBtnIv.setVisibility(View.GONE);
        mEnterMainTv.setVisibility(View.GONE);
    }

    /**
     * Error states offer retry and settings but not entering the main screen.
     */
    private void displayButtonsAbnormal() {
        mRetryConnectTv.setVisibility(View.VISIBLE);
        mAbnormalSettingBtnIv.setVisibility(View.VISIBLE);
        mEnterMainTv.setVisibility(View.GONE);
    }

    /**
     * Once PC and pad are bound only the enter button shows; its click listener is set again on
     * every call, replacing the previous one.
     */
    private void displayButtonsBound() {
        mRetryConnectTv.setVisibility(View.GONE);
        mAbnormalSettingBtnIv.setVisibility(View.GONE);
        mEnterMainTv.setVisibility(View.VISIBLE);

        mEnterMainTv.setOnClickListener(v -> {
            startMainActivity();
        });
    }

    private void startMainActivity() {
        // Hides the overlay, restores the menu for accessibility and asks LoginHandler for a
        // random code; no new activity is started here.
        mConnectionStateLl.setVisibility(View.GONE);
        // set MainMenuCv importantForAccessibility to yes
        mMainMenuCv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        LoginHandler.sendMsgWithActivity(this, LoginHandler.CMD_GET_RANDOM_CODE);
    }

    // Show a file transfer notice for 5 seconds
    private void showFileToast(String msg) {
        // Shows the message in the file notice bar and posts a hide 5 seconds later, checking the
        // view for null when it runs.
        mSendFileNoticeRl.setVisibility(View.VISIBLE);
        mSendFileNoticeTv.setText(msg);
        mMainHandler.postDelayed(() -> {
            if (null != mSendFileNoticeRl) {
                mSendFileNoticeRl.setVisibility(View.GONE);
            }
        }, 5000);
    }

    /**
     * Reset the surface margin when the keyboard is not showing
     */
    private void initSurfaceViewMargin() {
        // While the keyboard is shown nothing is reset, so the offset set by singleFingerScroll
        // survives layout passes; otherwise the margin, keyboard height and gesture offset all go
        // back to 0.
        if (!mKeyboardShowing && (mSurfaceManager.getSurface() != null)) {
            setMargin(0, 0);
            mKeyboardHeight = 0;
            mGestureMoveY = 0;
        }
    }

    private void showOptionsPopup(View parentView) {
        // A new focusable popup is built on each tap. Any key on the close view dismisses it and
        // still lets the event continue, and the transparent background with outside touch enabled
        // lets a tap outside close it.
        View popupView = LayoutInflater.from(this).inflate(R.layout.pup_adjustment_layout, null);
        mOptionsPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mOptionsPopupWindow.getContentView().findViewById(R.id.keyBroadClose).setOnKeyListener((v, keyCode, event) -> {
            mOptionsPopupWindow.dismiss();
            return false;
        });

        mOptionsPopupWindow.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mOptionsPopupWindow.setOutsideTouchable(true);
        mOptionsPopupWindow.setOnDismissListener(() -> {
            if (mOptionsBtnLl != null) {
                mOptionsBtnLl.setSelected(false);
            }
        });
        // Power-off and reboot open confirmation dialogs; lock screen needs none, so it dismisses
        // the popup and sends the command directly.
        mPowerOffBtn = mOptionsPopupWindow.getContentView().findViewById(R.id.ll_power);
        mRebootBtn = mOptionsPopupWindow.getContentView().findViewById(R.id.ll_rotate);
        mLockScreenBtn = mOptionsPopupWindow.getContentView().findViewById(R.id.ll_lock_access);
        mPowerOffBtn.setOnClickListener(v -> {
            showPowerOffDialog();
        });
        mRebootBtn.setOnClickListener(v -> {
            showRebootDialog();
        });
        mLockScreenBtn.setOnClickListener(v -> {
            mOptionsBtnLl.setSelected(false);
            mOptionsPopupWindow.dismiss();
            mConnectionStateManager.sendLockScreenCmd();
        });

        // Shown 20 px left of and 400 px above the options button's lower left corner.
        mOptionsPopupWindow.showAsDropDown(mOptionsBtnLl, -20, -400);
    }

    /**
     * Show or dismiss the server busy dialog
     */
    private void showServerBusyDialog(boolean isShow) {
        // A new dialog is built on a call with true unless one is already showing. It cannot be
        // cancelled, so the user must pick reconnect or close.
        if (isShow) {
            // A dialog already showing is kept, so repeated busy states do not stack dialogs; a
            // false argument only dismisses a showing one.
            if (mServerBusyDialog != null && mServerBusyDialog.isShowing()) {
                return;
            }
            mServerBusyDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.connect_sever_failed_title))
                    .setMessage(getResources().getString(R.string.connect_sever_failed_summary))
                    .setPositiveButton(getString(R.string.reconnect), (dialogInterface, i) -> {
                        // Retry after the server was busy
                        mConnectionStateManager.updateServerState(false);
                        mConnectionStateManager.tryAgain();
                    })
                    .setNegativeButton(getString(R.string.close), (dialogInterface, i) -> {
                        mServerBusyDialog.dismiss();
                        DeviceUtil.quitAppFromRunningState(RemoteControlActivity.this);
                    })
                    .create();
            mServerBusyDialog.setCancelable(false);
            mServerBusyDialog.setCanceledOnTouchOutside(false);
            mServerBusyDialog.show();
        } else {
            if (mServerBusyDialog != null && mServerBusyDialog.isShowing()) {
                mServerBusyDialog.dismiss();
            }
        }
    }

    /**
     * Confirm shutting down the PC
     */
    private void showPowerOffDialog() {
        // Confirming sends the shutdown command and leaves the app; the dialog cannot be cancelled
        // by back or an outside touch, so only the two buttons close it.
        if (null != mOptionsPopupWindow) {
            mOptionsPopupWindow.dismiss();
        }
        // mCustomDialog is shared by the power-off, reboot and disconnect dialogs, so each button
        // handler dismisses whichever of them was built last.
        mCustomDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.power))
                .setMessage(getResources().getString(R.string.power_desc))
                .setPositiveButton(getString(R.string.determine), (dialogInterface, i) -> {
                    mCustomDialog.dismiss();
                    mConnectionStateManager.sendShutdownCmd();
                    DeviceUtil.quitAppFromRunningState(RemoteControlActivity.this);
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> mCustomDialog.dismiss())
                .create();

        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(false);
        mCustomDialog.show();
    }

    /**
     * Confirm rebooting the PC
     */
    private void showRebootDialog() {
        // Unlike power-off, confirming reboot only sends the command and keeps the app running.
        if (null != mOptionsPopupWindow) {
            mOptionsPopupWindow.dismiss();
        }
        mCustomDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.reStart))
                .setMessage(getResources().getString(R.string.reStart_desc))
                .setPositiveButton(getString(R.string.determine), (dialogInterface, i) -> {
                    mCustomDialog.dismiss();
                    mConnectionStateManager.sendRebootCmd();
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> mCustomDialog.dismiss())
                .create();
        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(false);
        mCustomDialog.show();
    }

    /**
     * Confirm disconnecting from the PC
     */
    private void showDisconnectDialog() {
        // Confirming sends the stop request and quits remote control with code 131, the same pair
        // the double back press uses, then closes the dialog.
        mCustomDialog = new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.lib_out))
                .setMessage(getResources().getString(R.string.lib_out_desc))
                .setPositiveButton(getString(R.string.determine), (dialogInterface, i) -> {
                    GLog.i(TAG, "Disconnect..");
                    mConnectionStateManager.sendStopRequest();
                    mConnectionStateManager.quitRemoteControl(131);
                    mCustomDialog.dismiss();
                })
                .setNegativeButton(getString(R.string.cancel), (dialogInterface, i) -> mCustomDialog.dismiss())
                .create();
        mCustomDialog.setCancelable(false);
        mCustomDialog.setCanceledOnTouchOutside(false);
        mCustomDialog.show();
    }

    /**
     * Largest keyboard height difference seen by the layout listener; it is only ever raised.
     */
    private int mMaxHeightDifference = 0;

    private void showKeyboard() {
        // In multi-window mode a compact shortcut bar is added 100 px below the top of the root,
        // attached to the left edge. Whether one is already there is decided by looking up
        // R.id.horizontalScrollView in the root; when found, no second bar is added.
        if (isInMultiWindowMode()) {
            //Check if it contains a shortcut keyboard view
            if (mActivityRootCl.findViewById(R.id.horizontalScrollView) == null) {
                mShortcutKeyView = View.inflate(this, R.layout.shortcut_key_multi, null);
                initShortcutKeyButtons();
                mShortcutKeyView.setId(View.generateViewId());
                mActivityRootCl.addView(mShortcutKeyView);
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                mShortcutKeyView.setLayoutParams(layoutParams);
                //Use ConstraintSet to dynamically add View controls
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(mActivityRootCl);
                //Attach the view to the parent's top and left
                constraintSet.connect(mShortcutKeyView.getId(), ConstraintSet.TOP,
                    ConstraintSet.PARENT_ID, ConstraintSet.TOP, 100);
                constraintSet.connect(mShortcutKeyView.getId(), ConstraintSet.LEFT,
                        ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                //Finally apply it
                constraintSet.applyTo(mActivityRootCl);
                mShortcutKeyView.requestLayout();
            }
        }

        // Makes the edit text visible and focusable, takes focus and forces the soft keyboard up;
        // when the input method manager reports itself active a second toggle is issued with
        // implicit and not-always flags.
        mKeyboardEditText.setVisibility(View.VISIBLE);
        mKeyboardEditText.setFocusable(true);
        mKeyboardEditText.setFocusableInTouchMode(true);
        mKeyboardEditText.requestFocus();
        mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        if (mInputMethodManager.isActive()) {
            mInputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    private void showAViewOverKeyBoard(boolean isShow, int keyboardHeight) {
        // Called with true when the keyboard appears: the mouse panel closes and any existing bar
        // is replaced by a fresh full-width shortcut bar whose bottom sits keyboardHeight above
        // the parent's bottom. Called with false, the bar is removed except in multi-window mode,
        // and the edit text loses focus and is hidden.
        mKeyboardShowing = isShow;
        // Stores twice the given height; for a 600 px keyboard singleFingerScroll may push the
        // surface up to 1200 px plus its margin.
        mKeyboardHeight = keyboardHeight * 2;
        if (isShow) {
            showMouseIfNeeded(false);

            if (mShortcutKeyView != null) {
                mActivityRootCl.removeView(mShortcutKeyView);
            }
            mShortcutKeyView = View.inflate(this, R.layout.shortcut_key, null);
            initShortcutKeyButtons();

            mShortcutKeyView.setId(View.generateViewId());
            mActivityRootCl.addView(mShortcutKeyView);
            //Build LayoutParams dynamically
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            mShortcutKeyView.setLayoutParams(layoutParams);

            //Use ConstraintSet to dynamically add View controls
            ConstraintSet constraintSet = new ConstraintSet();
            constraintSet.clone(mActivityRootCl);
            //Attach the view above the keyboard and to the parent's left
            constraintSet.connect(mShortcutKeyView.getId(), ConstraintSet.BOTTOM,
                    ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, keyboardHeight);
            constraintSet.connect(mShortcutKeyView.getId(), ConstraintSet.LEFT,
                    ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            //Finally apply it
            constraintSet.applyTo(mActivityRootCl);
            mShortcutKeyView.requestLayout();

            OneTrackUtil.getInstance(getApplicationContext()).openKeyboard(ApplicationConfig.getInstance().getAccountId());
        } else {
            if (null != mShortcutKeyView && !isInMultiWindowMode()) {
                mActivityRootCl.removeView(mShortcutKeyView);
            }
            mKeyboardEditText.clearFocus();
            mKeyboardEditText.setFocusable(false);
            mKeyboardEditText.setFocusableInTouchMode(false);
            mKeyboardEditText.setVisibility(View.GONE);
        }
    }

    private void initShortcutKeyButtons() {
        // Adds one button per ShortKeyType constant in enum order, each sending all of that
        // constant's key strings together as one combination event, and ends the row with a close
        // icon that removes the bar.
        LinearLayout linearLayout = mShortcutKeyView.findViewById(R.id.linearButtons);

        for (ShortKeyType v : ShortKeyType.values()) {
            TextView textView = new TextView(this);
            textView.setTextSize(16);
            textView.setBackground(getDrawable(R.drawable.button_bg));
            // Padding and margins here are raw pixels, not dp.
            textView.setPadding(48, 12, 48, 12);
            textView.setTextColor(getColor(R.color.title_main));
            textView.setText(v.displayName);
            textView.setOnClickListener(view -> {
                List<KeyboardInfo> infos = Arrays.stream(v.values)
                        .map(k -> {
                            KeyboardInfo keyboardInfo = new KeyboardInfo();
                            keyboardInfo.setStr(k);
                            return keyboardInfo;
                        })
                        .collect(Collectors.toList());
                sendKeyboardEventSafe(KeyboardType.COMBINATION_HEALTH, KeyboardVirtual.VIRTUAL, infos);
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(16, 0, 16, 0);
            linearLayout.addView(textView, lp);
        }
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.icon_key_close);
        imageView.setOnClickListener(v -> {
            if (mShortcutKeyView != null) {
                mActivityRootCl.removeView(mShortcutKeyView);
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(16, 0, 16, 0);
        linearLayout.addView(imageView, lp);
    }

    private void showMonitorDialog(boolean isShow) {
        // Opens only when monitor info exists and both its monitor list and name list are
        // non-empty; with empty lists it returns and leaves the button selected. The current
        // monitor starts checked.
        if (mMediaInfo != null && isShow) {
            final List<String> monitorNames = mMediaInfo.monitorNames;
            if (mMediaInfo.monitors.isEmpty() || monitorNames.isEmpty()) {
                return;
            }
            mScreenMonitorLl.setSelected(true);
            final int currentIndex = mMediaInfo.currentMonitor;
            mSelectedIndex = -1;
            final String[] array = monitorNames.toArray(new String[0]);
            mMonitorDialog = new AlertDialog.Builder(this)
                    .setHapticFeedbackEnabled(true)
                    .setEnableEnterAnim(true)
                    .setTitle(R.string.select_screen_monitor)
                    .setSingleChoiceItems(array, currentIndex, (dialog, which) -> {
                        // Picking the monitor already in use resets the choice to -1, so
                        // confirming changes nothing; for example with current 0, tapping 1 then
                        // OK sends monitor 1, while tapping 1 and then 0 sends nothing.
                        mSelectedIndex = currentIndex == which ? -1 : which;
                        GLog.d(TAG, "showMonitorDialog* currentIndex: " + currentIndex + ", which: " + which + ", mSelectedIndex: " + mSelectedIndex);
                    })
                    .setPositiveButton(R.string.determine, (dialog, which) -> {
                        if (mSelectedIndex != -1) {
                            final MediaInfo.Monitor monitor = mMediaInfo.getMonitor(mSelectedIndex);
                            GLog.d(TAG, "showMonitorDialog* selected-Monitor: " + monitor);
                            mConnectionStateManager.sendMonitorSelected(monitor);
                            mSelectedIndex = -1;
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .setOnDismissListener(dialog -> {
                        mScreenMonitorLl.setSelected(false);
                    })
                    .create();
            mMonitorDialog.show();
        } else if (mMonitorDialog != null && mMonitorDialog.isShowing()) {
            mMonitorDialog.cancel();
        } else {
            mScreenMonitorLl.setSelected(false);
        }
    }

    private void showMouseIfNeeded(boolean isShow) {
        // Showing the panel also collapses the toolbar strip and clears the options selection;
        // hiding it sets the surface margin to 0.
        if (isShow) {
            mDraggableMouserView.setVisibility(View.VISIBLE);
            mMouserTopLl.setVisibility(View.GONE);
            mMouseBtnLl.setSelected(true);
            mMouseBtnDescriptionTv.setText(getString(R.string.close_mouse));

            mViewUtilsScroll.setVisibility(View.GONE);
            mExpandArrowIv.setImageResource(R.drawable.ic_chevrons_left);
            mOptionsBtnLl.setSelected(false);
        } else {
            mDraggableMouserView.setVisibility(View.INVISIBLE);
            mMouserTopLl.setVisibility(View.GONE);
            mMouseBtnLl.setSelected(false);
            mMouseBtnDescriptionTv.setText(getString(R.string.open_mouse));
            setMargin(0, 0);
        }
    }

    /**
     * Adjust the right margin of the mouse top bar to the surface's black border
     */
    private void adjustMouserLayout() {
        // Acts only when the bar sits in a ConstraintLayout and a surface is bound; the surface's
        // own margin is reset to 0 at the same time.
        if (null != mMouserTopLl) {
            ViewGroup.LayoutParams params = mMouserTopLl.getLayoutParams();
            if (params instanceof ConstraintLayout.LayoutParams) {
                ConstraintLayout.LayoutParams constrainLayoutParams = (ConstraintLayout.LayoutParams) params;
                if (null != mSurfaceManager && mSurfaceManager.getSurface() != null) {
                    constrainLayoutParams.rightMargin = getResources().getDimensionPixelOffset(R.dimen.mouser_top_margin_right) +
                            (int) mSurfaceManager.getSurface().getWidthBlackBorder();
                    mMouserTopLl.setLayoutParams(constrainLayoutParams);
                    mSurfaceManager.getSurface().setMargin(0, 0);
                }
            }
        }
    }

    private void setMargin(int left, int top) {
        // Null-safe wrapper that does nothing when no surface is bound yet.
        if (mSurfaceManager != null && mSurfaceManager.getSurface() != null) {
            mSurfaceManager.getSurface().setMargin(left, top);
        }
    }

    private void captureScreen() {
        // After the storage permission is granted, the surface's pixels are copied into a bitmap
        // of the same size and the result is handled on the main handler. A success is saved to
        // the gallery as a PNG named by the yyyy-MM-dd-HH_mm_ss pattern and confirmed; a failed
        // copy is only logged. The screenshot report is sent for every copy result.
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        SurfaceView surfaceView = mSurfaceManager.getSurface();
                        if (surfaceView == null) {
                            return;
                        }
                        Bitmap bitmap = Bitmap.createBitmap(surfaceView.getWidth(), surfaceView.getHeight(), Bitmap.Config.ARGB_8888);
                        // SurfaceView screenshot
                        PixelCopy.request(surfaceView, bitmap, (copyResult) -> {
                            OneTrackUtil.getInstance(getApplicationContext()).openScreenshot(ApplicationConfig.getInstance().getAccountId());
                            if (copyResult == PixelCopy.SUCCESS) {
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss", Locale.CHINA);
                                String fileName = sdf.format(c.getTime());
                                BitmapUtils.saveBitmapToGalleryPng(fileName, bitmap);
                                showTakePhone();
                            } else {
                                GLog.e(TAG, "onPixelCopyFinished failed! " + copyResult);
                            }
                        }, mMainHandler);
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        GLog.w(TAG, "captureScreen denied..");
                        // A permanent denial sends the user to the permission settings page; an
                        // ordinary denial only shows a toast.
                        if (never) {
                            showToast(R.string.please_go_to_settings_page_to_open_storage_privileges);
                            XXPermissions.startPermissionActivity(RemoteControlActivity.this, permissions);
                        } else {
                            showToast(R.string.failed_to_get_storage_permissions);
                        }
                    }
                });
    }

    private void showTakePhone() {
        // Confirmation banner that clears its text and hides itself after 3 seconds.
        mCaptureScreenRl.setVisibility(View.VISIBLE);
        mCaptureScreenTv.setText(R.string.screenshot_successfully_saved_to_system_album);
        mMainHandler.postDelayed(() -> {
            mCaptureScreenTv.setText("");
            mCaptureScreenRl.setVisibility(View.GONE);
        }, 3000);
    }

    private void recordingScreen() {
        // Toggles recording: an active recording is stopped in the connection manager, then in the
        // UI. Starting needs the storage permission; the UI banner is queued on the main thread
        // before the connection manager starts recording.
        if (mConnectionStateManager.isRecording()) {
            // stop recording
            mConnectionStateManager.stopRecording();
            runOnUiThread(this::stopRecording);
            return;
        }
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        runOnUiThread(RemoteControlActivity.this::startRecording);
                        mConnectionStateManager.startRecording();
                        OneTrackUtil.getInstance(getApplicationContext()).openScreenRecording(ApplicationConfig.getInstance().getAccountId());
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        GLog.w(TAG, "recordingScreen denied..");
                        if (never) {
                            showToast(R.string.please_go_to_settings_page_to_open_storage_privileges);
                            XXPermissions.startPermissionActivity(RemoteControlActivity.this, permissions);
                        } else {
                            showToast(R.string.failed_to_get_storage_permissions);
                        }
                    }
                });
    }

    private void startRecording() {
        // init
        mTotalRecordingSeconds = 0;
        mRecordingScreenRl.setVisibility(View.VISIBLE);
        mRecordingScreenIv.setVisibility(View.VISIBLE);
        mRecordingBtnDescriptionTv.setText(getString(R.string.computer_camera_stop));
        // start the timer
        mMainHandler.removeCallbacks(mStopRecordingRunnable);
        mMainHandler.post(mStartRecordingRunnable);
        mRecordingBtnLl.setSelected(true);
    }

    private void stopRecording() {
        // Stops the ticker, shows the stopped text and restores the button label, then leaves the
        // banner up for 2 seconds before hiding it.
        mMainHandler.removeCallbacks(mStartRecordingRunnable);
        mRecordingBtnLl.setSelected(false);
        mRecordingScreenTv.setText(R.string.screen_stopped);
        mRecordingScreenIv.setVisibility(View.GONE);
        mRecordingBtnDescriptionTv.setText(getString(R.string.computer_camera));
        mMainHandler.postDelayed(mStopRecordingRunnable, 2000);
    }

    private void createShortcut(Shortcuts shortcuts) {
        // When ShortcutHelper.create returns true the shortcut leaves the pending list. Its
        // callback, whenever invoked, replaces the whole list with this one shortcut, which
        // onResume retries later.
        final boolean ret = ShortcutHelper.create(this, shortcuts, (v) -> {
            mShortcutList.clear();
            mShortcutList.add(shortcuts);
        });
        if (ret) {
            mShortcutList.remove(shortcuts);
        }
    }

    /**
     * Latest connection-timeout task; kept so stopScheduledTask can remove it from the handler.
     */
    private Runnable mProgressRunnable;

    private void stopScheduledTask() {
        GLog.w(TAG, "stop scheduled task..");
        if (mProgressRunnable != null) {
            mMainHandler.removeCallbacks(mProgressRunnable);
        }
    }

    private void startScheduledTask() {
        // Replaces any pending timeout with a new one 20000 ms out. If nothing cancels it first,
        // it sends the push request and switches the overlay to the offline layout with retry and
        // settings buttons.
        stopScheduledTask();
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                GLog.w(TAG, "start scheduled task..");
                MiAccountApi.asyncPostAzurePush();
                displayConnectionStateWithLayoutId(R.layout.include_connection_pc_offline);
                displayButtonsAbnormal();
            }
        };
        mMainHandler.postDelayed(mProgressRunnable, 1000 * 20);
    }

    private void updateMonitorInfo() {
        // Applies monitor info only when it lists at least one monitor and differs from the stored
        // copy: the monitor dialog closes, the cursor takes the current monitor's rotation, and
        // the surface refits to that monitor's size.
        final MediaInfo mediaInfo = mConnectionStateManager.getConnectionInfo().getMediaInfo();
        if (!mediaInfo.monitors.isEmpty() && !mediaInfo.equals(mMediaInfo)) {
            mMediaInfo = mediaInfo;
            showMonitorDialog(false);
            final MediaInfo.Monitor currentMonitor = mediaInfo.getCurrentMonitor();
            if (mMouseCursorIv != null) {
                mMouseCursorIv.setRotation(currentMonitor.getRotation());
            }

            mMainSurface.setSourceSize(currentMonitor.width, currentMonitor.height);
            mMainSurface.resetView(mScreenWidth, mScreenHeight);
        }
    }

    private void initMsgBus() {
        // Each observer is bound to this activity's lifecycle. While not playing, a state change
        // redraws the overlay and, once media is ready, binds the surface and creates a decoder as
        // onStart does; while playing it cancels the timeout and hides the overlay. Launch
        // parameters are re-checked after every state change.
        ElegantBus.getDefault("state_changed").observe(this, new ObserverWrapper<Object>() {
            @Override
            public void onChanged(Object bean) {
                GLog.v(TAG, "receive state change: " + mConnectionStateManager.getCurrentState().getName() + ",isPlaying:" + mConnectionStateManager.isPlaying());
                // In the playback state, the page does not need to refresh the binding state page again
                if (!mConnectionStateManager.isPlaying()) {
                    displayCurrentConnectionState();
                    if (mConnectionStateManager.isMediaReady()) {
                        mSurfaceManager.bindSurface(mMainSurface, mDraggableMouserView, mSendListener);
                        mConnectionStateManager.createMediaCodec(mMainSurface);
                        updateMonitorInfo();
                    }
                } else {
                    stopScheduledTask();
                    mConnectionStateLl.setVisibility(View.GONE);
                    // set MainMenuCv importantForAccessibility to yes
                    mMainMenuCv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                }
                handleOthersLaunch(false);
            }
        });

        ElegantBus.getDefault("pc_confirm_disconnected", LibPcConfirmDisconnectEvent.class).observe(this, new ObserverWrapper<LibPcConfirmDisconnectEvent>() {
            @Override
            public void onChanged(LibPcConfirmDisconnectEvent event) {
                // Request codes 31 and 40 end with an exit toast showing the event's reason; any
                // other code, or a null event, quits the app directly.
                if (event != null && (event.reqCode == 31 || event.reqCode == 40)) {
                    DeviceUtil.exitToast(RemoteControlActivity.this, event.reason);
                } else {
                    DeviceUtil.quitAppFromRunningState(RemoteControlActivity.this);
                }
            }
        });

        // Media info updates go straight to updateMonitorInfo, which ignores repeats.
        ElegantBus.getDefault("media_info_update").observe(this, new ObserverWrapper<Object>() {
            @Override
            public void onChanged(Object bean) {
                updateMonitorInfo();
            }
        });

        ElegantBus.getDefault("event_stream_size_changed", LibStreamSizeChangeEvent.class).observe(this, new ObserverWrapper<LibStreamSizeChangeEvent>() {
            @Override
            public void onChanged(LibStreamSizeChangeEvent event) {
                // A stream size event means video is arriving, so the overlay is hidden and the
                // surface refits to the new video size at the current screen size.
                if (event == null) {
                    return;
                }
                // The video stream has arrived, hide the connection state
                mConnectionStateLl.setVisibility(View.GONE);
                // set MainMenuCv importantForAccessibility to yes
                mMainMenuCv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

                mMainSurface.setVideoSize(event.width, event.height);
                if (mSurfaceManager != null && mSurfaceManager.getSurface() != null) {
                    mSurfaceManager.getSurface().resetView(mScreenWidth, mScreenHeight);
                }
            }
        });

        ElegantBus.getDefault("network_state_changed", Boolean.class).observe(this, new ObserverWrapper<Boolean>() {
            @Override
            public void onChanged(Boolean bean) {
                // Enter splash when network connection
                if (bean != null && bean && mIsFromSplash) {
                    Intent intent = new Intent(RemoteControlActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        });

        ElegantBus.getDefault("create_shortcut_event", Shortcuts.class).observe(this, new ObserverWrapper<Shortcuts>() {
            @Override
            public void onChanged(Shortcuts shortcuts) {
                // A shortcut pushed from the server is queued first and then pinned, so onResume
                // can retry it if pinning does not complete now.
                if (shortcuts != null) {
                    GLog.log(TAG, "receive shortcuts from server: " + shortcuts);
                    mShortcutList.add(shortcuts);
                    createShortcut(shortcuts);
                }
            }
        });

        /*
         * Send the file end
         * */
        ElegantBus.getDefault("file_transfer_done_event", Integer.class).observe(this, new ObserverWrapper<Integer>() {
            @Override
            public void onChanged(Integer result) {
                // Hides the progress bar and shows the completion notice on the main thread,
                // whatever result value arrives.
                mMainHandler.post(() -> {
                    mFileSenderRl.setVisibility(View.GONE);
                    showFileToast(getString(R.string.send_file_complete));
                    OneTrackUtil.getInstance(getApplicationContext()).fileSendDone(ApplicationConfig.getInstance().getAccountId());
                });
            }
        });

        /*
         * File sending progress
         * */
        ElegantBus.getDefault("file_transfer_progress_event", TransferFileEntry.Progress.class)
                .observe(this, new ObserverWrapper<TransferFileEntry.Progress>() {
                    @Override
                    public void onChanged(TransferFileEntry.Progress progress) {
                        GLog.d(TAG, "FileTransferSendProgressEvent -> Bean: " + progress);
                        if (progress == null) {
                            return;
                        }
                        // The bar and percent text are updated on the main thread; a non-empty
                        // reason replaces the percentage text.
                        mMainHandler.post(() -> {
                            mFileSenderRl.setVisibility(View.VISIBLE);
                            mFileSenderPb.setMax(100);
                            mFileSenderPb.setProgress(progress.progress);
                            String percentString = getString(R.string.file_sender_percent, progress.progress) + "%";
                            String tip = progress.reason != null && !progress.reason.isEmpty() ? progress.reason : percentString;
                            mFileSenderPercentTv.setText(tip);
                            // Reaching 100 hides the bar at once; the done event then shows the
                            // notice, or a stopped transfer's reason is shown here.
                            if (progress.progress == 100) {
                                // Reaching 100 hides the bar immediately; a non-empty reason is
                                // also shown as a notice.
                                mFileSenderRl.setVisibility(View.GONE);
                                if (progress.reason != null && !progress.reason.isEmpty()) {
                                    showFileToast(progress.reason);
                                }
                            }
                        });
                    }
                });

        ElegantBus.getDefault("file_transfer_finished_event", TransferFileEntry.Receiver.class)
                .observe(this, new ObserverWrapper<TransferFileEntry.Receiver>() {
                    @Override
                    public void onChanged(TransferFileEntry.Receiver progress) {
                        GLog.d(TAG, "FileTransferReceiveDoneEvent -> Bean: " + progress);
                        // Result 1 and 2 show the given reason or a default timeout or cancel
                        // text; any other result is treated as a received file and opens the
                        // notice for the entry at idx in the request list.
                        mMainHandler.post(() -> {
                            mFileSenderRl.setVisibility(View.GONE);
                            // 1 = timed out, 2 = canceled
                            if (progress.resultType == 1) {
                                String defaultTip = getString(R.string.file_transfer_timeout);
                                String tip = progress.reason != null && !progress.reason.isEmpty() ? progress.reason : defaultTip;
                                showFileToast(tip);
                            } else if (progress.resultType == 2) {
                                String defaultTip = getString(R.string.cancel_transfertips);
                                String tip = progress.reason != null && !progress.reason.isEmpty() ? progress.reason : defaultTip;
                                showFileToast(tip);
                            } else {
                                final String path = progress.req.list.get(progress.idx).file.getAbsolutePath();
                                showFileReceiverView(path);
                            }
                        });
                    }
                });

        ElegantBus.getDefault("file_transfer_exceed_event", Integer.class).observe(this, new ObserverWrapper<Integer>() {
            @Override
            public void onChanged(Integer limit) {
                // A transfer that would exceed the daily quota ends in the limit dialog.
                showFileLimitDialog();
            }
        });
    }

    private void handleOthersLaunch(boolean isHotStart) {
        // Two independent checks: with the PC connected a pending shortcut launches its app on the
        // PC, and while playing the first pending file uri is sent unless a transfer is already
        // running. isHotStart only appears in the log.
        GLog.log(TAG, "handleOthersLaunch* isHotStart: " + isHotStart);
        final LaunchSingleton singleton = LaunchSingleton.getInstance();
        if (mConnectionStateManager.isPcConnected()) {
            if (singleton.hasShortcutParameter()) {
                final Shortcuts shortcuts = singleton.getShortcutParameter();
                // Open APP
                GLog.log(TAG, "handleOthersLaunch* launchPcApp: " + shortcuts);
                mConnectionStateManager.launchPcApp(shortcuts);
            }
        }
        if (mConnectionStateManager.isPlaying()) {
            if (singleton.hasFilesParameter()) {
                OneTrackUtil.getInstance(getApplicationContext()).PadSendFileClickRemoteControl(ApplicationConfig.getInstance().getAccountId());
                final List<?> uriList = singleton.getFilesParameter();
                // Only the first uri of the pending list is sent; any others are not handled here.
                Uri uri = (Uri) uriList.get(0);
                if (FileTransferManager.getInstance().isRunning()) {
                    showFileToast(getString(R.string.transmitting_file_please_wait));
                    OneTrackUtil.getInstance(getApplicationContext()).fileTransferInProgress(ApplicationConfig.getInstance().getAccountId());
                    GLog.d(TAG, "FileTransfer is pending, user try to add transfer again !!!");
                } else {
                    sendFiles(uri);
                }
            }
        }
    }

    private void sendFiles(Uri uri) {
        // Needs the storage permission. The uri is resolved to a file path first, falling back to
        // a cache copy when that file is missing, unreadable or empty; the result must exist, be
        // readable and be non-empty, or the send stops after a log line.
        GLog.log(TAG, "sendFiles* uri: " + uri);
        OneTrackUtil.getInstance(getApplicationContext()).fileSend(ApplicationConfig.getInstance().getAccountId());
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        File file = UriUtils.uri2File(uri);
                        // Fall back to copyUriToCache when the file cannot be read directly
                        if (file == null || !file.exists() || !file.canRead() || file.length() <= 0) {
                            GLog.d(TAG, "[FT] File not accessible via path, fallback to copyUriToCache. uri: " + uri);
                            try {
                                file = UriUtils.copyUriToCache(RemoteControlActivity.this, uri);
                            } catch (Exception e) {
                                GLog.e(TAG, "[FT] copyUriToCache failed: " + e.getMessage());
                                file = null;
                            }
                        }
                        if (file == null) {
                            GLog.e(TAG, "[FT] File is null, uri: " + uri);
                            return;
                        }
                        if (!file.exists()) {
                            GLog.e(TAG, "[FT] File does not exist: " + file.getAbsolutePath());
                            return;
                        }
                        if (!file.canRead()) {
                            GLog.e(TAG, "[FT] File cannot be read: " + file.getAbsolutePath());
                            return;
                        }
                        if (file.length() <= 0) {
                            GLog.e(TAG, "[FT] File size is invalid: " + file.length() + ", file: " + file.getAbsolutePath());
                            return;
                        }
                        TransferFileEntry.Request req = new TransferFileEntry.Request();
                        TransferFileEntry.Information info = new TransferFileEntry.Information();
                        info.file = file;
                        info.size = info.file.length();
                        info.name = file.getName();
                        // Random id between 100_000 and 999_999 attached to this file's transfer
                        // entry.
                        info.random = RandomUtils.getInt(100_000, 999_999);
                        FileType fileType = new FileType();
                        String extension = FileType.getFileType(info.name);
                        // Oversized files are reported and refused with a toast showing the limit
                        // in MB; a limit of 20971520 bytes shows as 20.
                        if (info.size > ApplicationConfig.getInstance().getFileTransferLimit()) {
                            OneTrackUtil.getInstance(getApplicationContext())
                                    .padFileLimitation(ApplicationConfig.getInstance().getAccountId(), info.size, info.name, extension);
                            Toast.makeText(RemoteControlActivity.this, getString(R.string.cannot_send_files_larger_than_20mb,
                                    ApplicationConfig.getInstance().getFileTransferLimit() / 1024 / 1024), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Past today's quota the exceed event shows the limit dialog instead.
                        if (!FileTransferManager.getInstance().canSendMoreFile(info.size)) {
                            return;
                        }
                        // A single-file request is queued with FileTransferManager and the user is
                        // told it is queued.
                        req.list.add(info);
                        FileTransferManager.getInstance().sendFileProgress(req);
                        ToastUtils.show(getString(R.string.file_in_queue));
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean never) {
                        if (never) {
                            // A permanent denial opens the permission settings page; an ordinary
                            // denial only shows a toast.
                            showToast(R.string.please_go_to_settings_page_to);
                            // Permanently denied: open the permission settings page
                            XXPermissions.startPermissionActivity(RemoteControlActivity.this, permissions);
                        } else {
                            showToast(R.string.failed_to_get_storage_permission);
                        }
                    }
                });
    }
    
    private void showFileReceiverView(String path) {
        // Shows the received notice with HTML-formatted text and hides it after 10 seconds; a new
        // notice cancels the previous timer first, and the tick callback does nothing.
        mFileReceiveLl.setVisibility(View.VISIBLE);
        String filePath = getString(R.string.reception_successful_click);
        mFileReceiveTitleTv.setText(Html.fromHtml(filePath));
        if (mFileReceiveTimer != null) {
            mFileReceiveTimer.cancel();
        }
        mFileReceiveTimer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                try {
                    mFileReceiveLl.setVisibility(View.GONE);
                } catch (Exception e) {

                }
            }
        };
        mFileReceiveTimer.start();
        mFileReceiveTitleTv.setOnClickListener(v -> {
            try {
                // The path relative to primary storage is URL-encoded whole, so "/" becomes %2F
                // and spaces become "+", inside the primary-storage document id.
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                // A path outside external storage is encoded whole. For example with root
                // /sdcard/, the path /sdcard/Download/a b.txt becomes Download/a b.txt and then
                // Download%2Fa+b.txt.
                String relativePath = path.startsWith(rootPath) ? path.substring(rootPath.length()) : path;
                Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + URLEncoder.encode(relativePath, "UTF-8"));
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
                // The picker opens at the received file, and its result comes back to
                // onActivityResult under PICK_FILE_REQUEST.
                startActivityForResult(intent, PICK_FILE_REQUEST);
            } catch (Exception e) {
                GLog.e(TAG, e.getMessage());
            }
        });
    }

    public void showFileLimitDialog() {
        // Builds and shows the daily-limit dialog through the main handler; its single button only
        // dismisses it.
        mMainHandler.post(() -> {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RemoteControlActivity.this);
            // Set the dialog box's title
            dialogBuilder.setTitle(R.string.file_sending_failed);
            // Set the dialog box message
            dialogBuilder.setMessage(R.string.maximum_transmission_reached_on_the_day_transmission_failed);
            // Set the dialog box's acknowledge button
            dialogBuilder.setNegativeButton(getString(R.string.okay), (dialog, which) -> dialog.dismiss());
            // Show dialog box
            AlertDialog dialog = dialogBuilder.create();
            dialog.show();
        });
    }

    /**
     * Start RemoteControlActivity
     */
    public static void startRemoteControlActivity(Context context, DeviceBoundInfo deviceBoundInfo) {
        // Launches the activity with the bound-device info; the splash flag is left out, so
        // onCreate reads it as false and initializes the connection library.
        final Intent intent = new Intent(context, RemoteControlActivity.class);
        intent.putExtra(EXTRA_CONNECTION_STATUS, deviceBoundInfo);
        context.startActivity(intent);
    }

    public static void startRemoteControlActivity(Context context, DeviceBoundInfo deviceBoundInfo, boolean isFromSplash) {
        // Same launch with the splash flag set; true makes onCreate return before initializing the
        // connection library.
        final Intent intent = new Intent(context, RemoteControlActivity.class);
        intent.putExtra(EXTRA_CONNECTION_STATUS, deviceBoundInfo);
        intent.putExtra(EXTRA_IS_FROM_SPLASH, isFromSplash);
        context.startActivity(intent);
    }

    private void showToast(int strResId) {
        // Short toast from a string resource.
        showToast(getString(strResId), Toast.LENGTH_SHORT);
    }

    private void showToast(String text, int time) {
        Toast.makeText(this, text, time).show();
    }

    /**
     * Static listener shared across instances. An empty account list counts as a logout: the
     * stored account is deleted, the stop request sent and remote control quit with code 31; a
     * non-empty list is ignored.
     */
    private final static OnAccountsUpdateListener updateListener = value -> {
        if (value.length == 0) { // logged out
            LoginHandler.getInstance().sendEmptyMessage(LoginHandler.CMD_DELETE_ACCOUNT);
            ConnectionStateManager.getInstance().sendStopRequest();
            ConnectionStateManager.getInstance().quitRemoteControl(31);
        }
    };

    private String prettySeconds(int secs) {
        // Hours are not wrapped at 24; for example 3725 seconds gives 01:02:05 and 360000 gives
        // 100:00:00.
        final int h = secs / (60 * 60);
        final int m = (secs % (60 * 60)) / 60;
        final int s = secs % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", h, m, s);
    }
}
