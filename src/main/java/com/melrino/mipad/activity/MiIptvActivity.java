/*
 * Displays the video stream from the bound business service in a TextureView and turns touch,
 * mouse, on-screen keyboard and physical keyboard input into mouse and keyboard events sent back
 * through that service. It also draws the connection-status overlay, handles dragged files,
 * incoming file-transfer requests, screenshots, screen recording and desktop shortcuts. Control
 * comes mostly from EventBus messages delivered on the main thread: handlers update the shared
 * DeviceStateManager state and UI status, then call connectView to swap the overlay panel to
 * match. Stream-size and resolution events feed resetMiTextureView, which computes the view size
 * and the scale ratios that sendMouse uses to map view pixels to PC pixels. The listener is
 * registered in onCreate and unregistered in onDestroy; the service is bound in onStart; the
 * network receiver is registered in onResume and unregistered in onPause.
 */
package com.melrino.mipad.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.Log;
import android.view.DragEvent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.lzy.okgo.model.Response;
import com.melrino.mipad.R;
import com.melrino.mipad.activity.guide.SplashActivity;
import com.melrino.mipad.activity.setting.SettingActivity;
import com.melrino.mipad.broadcast.NetworkChangeReceiver;
import com.melrino.mipad.common.BlockinkFunMessageQueue;
import com.melrino.mipad.common.Debounce;
import com.melrino.mipad.common.FileManager;
import com.melrino.mipad.common.FileTransferComponentRx;
import com.melrino.mipad.data.DeviceBindingResult;
import com.melrino.mipad.data.KeyboardInfo;
import com.melrino.mipad.data.MouseInfo;
import com.melrino.mipad.data.ShortcutSingleton;
import com.melrino.mipad.data.entity.ClientConfig;
import com.melrino.mipad.data.entity.FileTransferInfo;
import com.melrino.mipad.data.entity.MouseData;
import com.melrino.mipad.data.entity.MouseDataState;
import com.melrino.mipad.data.entity.Shortcuts;
import com.melrino.mipad.data.entity.WakeupResponse;
import com.melrino.mipad.data.type.KeyboardType;
import com.melrino.mipad.data.type.KeyboardVirtual;
import com.melrino.mipad.data.type.MotionEventType;
import com.melrino.mipad.data.type.ShortKeyType;
import com.melrino.mipad.event.AvReadyTooLongEvent;
import com.melrino.mipad.event.DelAccountSuccessEvent;
import com.melrino.mipad.event.DumpEvent;
import com.melrino.mipad.event.FileTransferDoneEvent;
import com.melrino.mipad.event.FileTransferExceedEvent;
import com.melrino.mipad.event.FileTransferOpenFailEvent;
import com.melrino.mipad.event.FileTransferReceiveDoneEvent;
import com.melrino.mipad.event.FileTransferSendProgressEvent;
import com.melrino.mipad.event.LibAVReadyEvent;
import com.melrino.mipad.event.LibAuthFailedEvent;
import com.melrino.mipad.event.LibCoonSvrEvent;
import com.melrino.mipad.event.LibCreateShortcutEvent;
import com.melrino.mipad.event.LibDecodeReadyEvent;
import com.melrino.mipad.event.LibDecodeTimeoutEvent;
import com.melrino.mipad.event.LibFileTransferRequestEvent;
import com.melrino.mipad.event.LibFileTransferResponseEvent;
import com.melrino.mipad.event.LibLogoutEvent;
import com.melrino.mipad.event.LibPcBindedEvent;
import com.melrino.mipad.event.LibPcConfirmDisconnetEvent;
import com.melrino.mipad.event.LibPcOnlineEvent;
import com.melrino.mipad.event.LibPcTryConnectEvent;
import com.melrino.mipad.event.LibRecordDoneEvent;
import com.melrino.mipad.event.LibStageChangedEvent;
import com.melrino.mipad.event.LibStreamSizeChangeEvent;
import com.melrino.mipad.event.LibUpdateCertEvent;
import com.melrino.mipad.event.LibVideoSizeChangeEvent;
import com.melrino.mipad.event.LogUploadedEvent;
import com.melrino.mipad.event.NoNetWorkEvent;
import com.melrino.mipad.event.OkGoConnectFailedEvent;
import com.melrino.mipad.event.ReinitEvent;
import com.melrino.mipad.event.ServiceBindedEvent;
import com.melrino.mipad.event.ShortCutResultEvent;
import com.melrino.mipad.event.VideoModeSetEvent;
import com.melrino.mipad.okgo.MiApi;
import com.melrino.mipad.okgo.MiOkGoHelper;
import com.melrino.mipad.okgo.bean.DeviceBean;
import com.melrino.mipad.okgo.bean.DeviceCodeBean;
import com.melrino.mipad.okgo.bean.ResponseBean;
import com.melrino.mipad.okgo.callback.JsonCallback;
import com.melrino.mipad.service.BusinessService;
import com.melrino.mipad.service.DeviceStateManager;
import com.melrino.mipad.service.LibUtils;
import com.melrino.mipad.service.ServiceConnectionManager;
import com.melrino.mipad.widget.DraggableMouserView;
import com.melrino.mipad.widget.HidKeyDialog;
import com.melrino.mipad.widget.KeyboardEditText;
import com.melrino.mipad.widget.MiLogOutDialog;
import com.orhanobut.logger.Logger;
import com.orhanobut.logger.MemLogStrategy;
import com.obmerex.utils.BitmapUtils;
import com.obmerex.utils.FileUtils;
import com.obmerex.utils.KeyCharUtils;
import com.obmerex.utils.KeyboardUtils;
import com.obmerex.utils.LogUtils;
import com.obmerex.utils.ScreenUtils;
import com.obmerex.utils.ShortcutHelper;
import com.obmerex.utils.ToastUtils;
import com.obmerex.utils.UniqueIDUtils;
import com.obmerex.utils.UnitConverseUtils;
import com.obmerex.utils.UriUtils;
import com.obmerex.utils.net.WifiUtils;
import com.obmerex.utils.touch.MouseManager;
import com.obmerex.utils.touch.MouseManagerImpl;
import com.obmerex.utils.touch.TouchToMouseListener;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import miuix.appcompat.app.AlertDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MiIptvActivity extends BaseActivity {
    /**
     * Log tag passed to android.util.Log calls in this class.
     */
    private static final String THIS_FILE = "MiIptvActivity";
    /**
     * Intent extra key written by startMiIptvActivity and read back in onStart to seed the UI
     * connection status.
     */
    private static final String CONNECTION_STATUS = "connection_status";
    /**
     * Surface that shows the video. Handlers reassign it from findViewById before binding, and the
     * mouse-manager callbacks change its scale and translation for zoom and pan.
     */
    TextureView miTextureView;
    FrameLayout statusFrameLayout;
    View btnSetting;
    View btnReConnect;
    /**
     * Created in onCreate and handed to FileTransferComponentRx.getInstance, so drag-and-drop
     * sending and incoming requests share one queue and one file index counter.
     */
    private FileManager fMng;
    DraggableMouserView draggableMouserView;
    View llMainMenus;
    View rootView;
    ConstraintLayout rootLayout;
    /**
     * Kept so rootViewGlobalLayoutListener can remove the earlier listener before adding a new
     * one, since onStart runs each time the activity becomes visible.
     */
    ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;
    KeyboardEditText keyboardEditText;
    InputMethodManager imm;
    TextView tvLp;
    /**
     * Window size last used to lay out the texture view. initData seeds it from ScreenUtils, and
     * resetMiTextureView overwrites it. The global layout listener compares against it to spot a
     * resize.
     */
    protected double org_screen_height;
    protected double org_screen_width;
    /**
     * Pixel size that resetMiTextureView gave the texture view. onCoordinateChange reads it to
     * work out how far the mouse pad overlaps the picture.
     */
    private double surfaceWidth;
    private double surfaceHeight;

    /**
     * Stream dimensions from LibStreamSizeChangeEvent. They stay 0 until that event arrives, and
     * divisions by them in double arithmetic then give infinity rather than an exception.
     */
    private double videoWidth;
    private double videoHeight;

    /**
     * PC resolution from LibVideoSizeChangeEvent. It starts at 1 until that event arrives, and is
     * divided by the stream size to give sourceWidthScale and sourceHeightScale.
     */
    private double sourceWidth = 1;
    private double sourceHeight = 1;
    Shortcuts mShortcuts;
    /**
     * Vertical lift applied to the video while the soft keyboard is up. singleFingerScroll
     * accumulates it, and initMiSureViewMargin resets it to 0.
     */
    float gestureMoveY = 0;
    /**
     * Set by showAViewOverKeyBoard. It gates singleFingerScroll and stops initMiSureViewMargin
     * from resetting the margins while the keyboard is up.
     */
    boolean keyBordShowing = false;
    /**
     * Twice the keyboard height passed to showAViewOverKeyBoard. It is part of the upper clamp for
     * gestureMoveY.
     */
    float keyBordHeight = 0;
    /**
     * Latest adjustments popup. It is kept so the power and reboot dialogs and a multi-window
     * change can dismiss it.
     */
    PopupWindow adjustmentWindow;
    TextView fileSenderPercent;
    ProgressBar fileSenderProgress;
    View fileSenderContent;
    View fileReceiveView;
    TextView tvFileReceiveViewTitle;
    TextView tvFileSendNotice;
    View btnSettings;
    View btnClose;
    View btnExpandMenus;
    View viewButtons;
    View btnCamera;
    View btnComputerCamera;
    TextView tvComputerCamera;
    View btnAdjustments;
    View btnKeyBoard;
    View btnPower;
    View btnRotate;
    View btnLockAccess;
    View connectionStateView;
    View btnEnterMain;
    View btnMouse;

    TextView tvMouser;
    View mouserTop;
    ImageView icMouserCursor;
    ImageView ivChevrons;
    private View key_view;
    View llLuPing;
    View ivLuPing;
    View llJp;
    TextView tvJp;
    AlertDialog miCustomDialog;

    /**
     * 截图防抖
     */
    Debounce takePhotoDebounce = new Debounce();
    /**
     * 录屏防抖
     */
    Debounce recordingDebounce = new Debounce();

    /**
     * Shortcut events waiting for the desktop-shortcut permission. The dialog's positive button
     * clears it and adds the new event, so it holds at most that one. onResume creates the
     * shortcut once the permission is granted.
     */
    private final List<LibCreateShortcutEvent> shortcutList = new ArrayList<>();

    private boolean doubleBackToExitPressedOnce = false;
    private boolean physicalKeyboardTips = true;
    /**
     * Receives translated gestures from MouseManagerImpl. The callbacks move the on-screen cursor,
     * zoom and pan the texture view, lift the video above the keyboard, and forward mouse packets
     * scaled to PC coordinates.
     */
    private final MouseManager mouseManagerImpl = new MouseManagerImpl(new MouseManagerImpl.SendMouseListener() {
        // Pan offset and zoom factor shared by the callbacks below. A currentScale of 1 means no
        // zoom, and at that scale scrollContent pins the offset to zero.
        float lastTranslationX = 0;
        float lastTranslationY = 0;
        float currentScale = 1;

        // Places the cursor image in window coordinates. The view-space point is multiplied by the
        // zoom and offset by the view's window position. For example, x=100 at scale 2 with
        // location[0]=50 puts the cursor at 250. The cursor is shown for SCREEN events and hidden
        // for every other type.
        @Override
        public void touchEvent(Float x, Float y, MotionEventType event) {
            if (x != null && y != null) {
                int[] location = new int[2];
                miTextureView.getLocationInWindow(location);
                LogUtils.d("location[0]=" + location[0] + "location[1]=" + location[1]);
                icMouserCursor.setX(x * currentScale + location[0]);
                icMouserCursor.setY(y * currentScale + location[1]);
            }
            if (event == MotionEventType.SCREEN) {
                icMouserCursor.setVisibility(View.VISIBLE);
            } else {
                icMouserCursor.setVisibility(View.INVISIBLE);
            }
        }

        // Applies a new zoom factor. A non-zero pan is reset first through scrollContent(0, 0), so
        // an offset that fitted the old zoom cannot leave the view shifted past the new limits.
        @Override
        public void onScale(Float scaleFactor) {
            this.currentScale = scaleFactor;
            if (lastTranslationX != 0f || lastTranslationY != 0f) {
                lastTranslationX = 0f;
                lastTranslationY = 0f;
                scrollContent(0f, 0f);
            }

            LogUtils.d("currentScale==" + currentScale);
            miTextureView.setScaleX(scaleFactor);
            miTextureView.setScaleY(scaleFactor);
        }

        // Adds the gesture delta to the current pan and clamps it to half of the extra size
        // produced by zooming.
        @Override
        public void scrollContent(float distanceX, float distanceY) {

            float newTranslationX = lastTranslationX + distanceX;
            float newTranslationY = lastTranslationY + distanceY;

            // 获取缩放后的图像宽高
            float scaledWidth = miTextureView.getWidth() * (currentScale - 1);
            // Example: a 1000 px wide view at scale 1.5 gives scaledWidth 500, so the horizontal
            // offset is clamped to ±250. At scale 1 the limit is 0, so any pan snaps back to zero.
            float scaledHeight = miTextureView.getHeight() * (currentScale - 1);

            // 限制水平方向的移动
            if (Math.abs(newTranslationX) >= scaledWidth / 2) {
                // When the limit is reached, the edge value with the same sign as the requested
                // offset is stored. Later deltas then start from the edge and not from an
                // overshoot.
                lastTranslationX = newTranslationX < 0 ? -scaledWidth / 2 : scaledWidth / 2;
                miTextureView.setTranslationX(lastTranslationX);
            } else {
                lastTranslationX = newTranslationX;
                miTextureView.setTranslationX(lastTranslationX);
            }

            // 限制垂直方向的移动
            if (Math.abs(newTranslationY) >= scaledHeight / 2) {
                lastTranslationY = newTranslationY < 0 ? -scaledHeight / 2 : scaledHeight / 2;
                miTextureView.setTranslationY(lastTranslationY);
            } else {
                lastTranslationY = newTranslationY;
                miTextureView.setTranslationY(lastTranslationY);
            }
        }

        // Converts absolute-position packets (type 0) from view pixels to PC pixels before
        // sending. Other packet types go out unchanged.
        @Override
        public void sendMouse(MouseInfo mouse) {
            if (mouse.getType() == 0) {
                // 检查 mouse 的 x 和 y 是否为 null
                if (mouse.getX() != null && mouse.getY() != null) {
                    // 仅当 x 和 y 不为 null 时进行缩放调整
                    mouse.setX((float) (mouse.getX() * (screenWidthScale * sourceWidthScale)));
                    // The two ratios multiply. screenWidthScale maps view pixels to stream pixels,
                    // and sourceWidthScale maps stream pixels to PC pixels. Example: view 2560
                    // wide, stream 1920, PC 3840 gives 0.75 × 2 = 1.5, so x=100 is sent as 150.
                    mouse.setY((float) (mouse.getY() * (screenHeightScale * sourceHeightScale)));
                } else {
                    // If either coordinate is missing, both are cleared, so a packet cannot carry
                    // one scaled value and one raw value.
                    mouse.setX(null);
                    mouse.setY(null);
                }
            }
            // The packet reaches the service through ServiceConnectionManager's binder callback.
            ServiceConnectionManager.getBusinessServiceBind(bind -> bind.sendMouseEvent(mouse));
        }

        // Lifts the video with a one-finger drag while the soft keyboard is shown, so the part
        // behind the keyboard can be reached. The drag does nothing otherwise.
        @Override
        public void singleFingerScroll(float dx, float dy) {
            if (keyBordShowing) {
                // Upper clamp is 110 dp plus twice the gesture-inset height plus keyBordHeight.
                // Example at 3x density with a 48 px inset and keyBordHeight 1400: 330 + 96 + 1400
                // = 1826 px.
                int edgeSpacing = UnitConverseUtils.dp2px(110);
                edgeSpacing += navigationBarHeight * 2;
                // Drag distance is amplified by 1.2, and the result is clamped at 0 so the video
                // cannot be pushed below its resting position.
                gestureMoveY += dy * 1.2;
                if (gestureMoveY <= 0) {
                    gestureMoveY = 0;
                }
                if (gestureMoveY > keyBordHeight + edgeSpacing) {
                    gestureMoveY = keyBordHeight + edgeSpacing;
                }
                // The lift is applied as a bottom margin; setMiSurfaceViewMargin handles values
                // taller than the screen.
                setMiSurfaceViewMargin(0, (int) gestureMoveY);
            }
        }
    });

    /**
     * Stream pixels per view pixel. initData seeds these with the raw screen size, and
     * resetMiTextureView replaces them with videoWidth/lp.width and videoHeight/lp.height.
     */
    protected double screenWidthScale;
    protected double screenHeightScale;
    /**
     * Ratio of PC resolution to stream size, recomputed whenever either side changes. It starts at
     * 1.
     */
    protected double sourceHeightScale = 1;
    protected double sourceWidthScale = 1;
    protected double viewScale = 1;
    /**
     * Set in onPause; it is read here only for the toString dump.
     */
    long pause_start_time = 0;
    /**
     * Hides the file-received notice after 10 seconds. A new notice cancels the old timer, and
     * onDestroy cancels it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Collapses repeated taps on the reconnect button. onDestroy destroys it and sets it to null.
     */
    private Debounce retryConnectDebounce = new Debounce();
    /**
     * Baseline visible window height for keyboard detection. A value of 0 means "not measured
     * yet": the next layout pass records it instead of comparing.
     */
    int rootViewVisibleHeight = 0;
    /**
     * Bottom system-gesture inset, set by the insets listener on API 29 and later. It stays 0 on
     * older systems.
     */
    int navigationBarHeight = 0;
    private NetworkChangeReceiver networkChangeReceiver;
    private TouchToMouseListener touchToMouseListener;

    /**
     * Created with the constructing thread's looper. It drives the recording clock and the timed
     * hiding of notices; onDestroy removes every callback and message on it.
     */
    private final Handler handler = new Handler();
    /**
     * Seconds shown on the recording clock, reset to 0 by startLp.
     */
    private int totalSeconds = 0;
    /**
     * Recording clock tick. It shows totalSeconds, increments it, and reposts itself every second
     * until stopLp removes it.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (tvLp != null) {
                String time = formatTime(totalSeconds);
                tvLp.setText(time);
                // The value is shown before the increment, so the first tick reads 00:00:00.
                totalSeconds++; // 每秒增加一次
                // 每秒重新安排这个Runnable
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Hides the recording banner and icon. stopLp posts it with a 2-second delay, and startLp
     * removes it so a quick restart does not hide the new banner.
     */
    private final Runnable stopRunnable = new Runnable() {
        @Override
        public void run() {
            if (llLuPing != null) {
                llLuPing.setVisibility(View.GONE);
            }
            if (ivLuPing != null) {
                ivLuPing.setVisibility(View.GONE);
            }
        }
    };

    /**
     * True until the first LibCoonSvrEvent binds the video window. While true, the INIT stage in
     * onMessage(LibStageChangedEvent) does not redraw the status panel.
     */
    boolean isFirstLoad = true;
    /**
     * Written by the auth-failure handler's device scan. It decides whether the service is
     * restarted or the disconnect path is taken.
     */
    private boolean hasBeenKick = false;

    /**
     * Sets up the objects the rest of the lifecycle uses. Registering with EventBus here also
     * delivers any sticky events already posted, such as stream size, PC resolution, certificate
     * update and decode ready, to their sticky subscribers.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        if (null != icicle) {
            Logger.d("-------- MiIptvActivity onCreate savedInstanceState");
        }

        networkChangeReceiver = new NetworkChangeReceiver();
        EventBus.getDefault().register(this);
        // The same listener instance is later attached to the texture view for touch and generic
        // motion in bindSurfaceViewEvent.
        touchToMouseListener = new TouchToMouseListener(this, mouseManagerImpl);
        fMng = new FileManager(MiIptvActivity.this);

    }

    /**
     * Undoes onCreate and onStart. Pending handler work is cleared so the clock and notice
     * runnables do not touch views after destruction. The activity is marked not ready for
     * DeviceStateManager, and the mouse manager is released.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        retryConnectDebounce.destory();
        retryConnectDebounce = null;
        recordingDebounce.destory();
        recordingDebounce = null;
        takePhotoDebounce.destory();
        takePhotoDebounce = null;
        // Timer cancel and callback removal are wrapped together, so a failure in one is swallowed
        // without stopping teardown.
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            handler.removeCallbacksAndMessages(null);
        } catch (Exception ignored) {
        }

        // Stops the transfer component's background sync thread. getInstance is called with null
        // here instead of fMng.
        FileTransferComponentRx.getInstance(null).stopSyncThread();
        DeviceStateManager.getInstance().setMiActityReady(false);
        mouseManagerImpl.release();
    }

    /**
     * Each time the activity becomes visible, it tells the service about auto close, binds the
     * service, reinstalls the layout listener, and applies the status from the launch intent.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ServiceConnectionManager.getMyService(service -> {
            service.updateAutoClose(true);
        });
        initService();
        rootViewGlobalLayoutListener();
        // getExtras() is null when the activity was started without extras. The resulting
        // exception is swallowed and the current UI status is kept.
        try {
            int connection_status = this.getIntent().getExtras().getInt(CONNECTION_STATUS, ConnectingStatusType.CONNECTING.type);
            DeviceStateManager.getInstance().setUiStatus(connection_status);
        } catch (Exception ignored) {
        }
        // Paired with setMiActityReady(false) in onDestroy.
        DeviceStateManager.getInstance().setMiActityReady(true);
    }

    /**
     * Stores the pause time, releases the network receiver registered in onResume, and hides the
     * soft keyboard. The same receiver instance is registered again on the next onResume.
     */
    @Override
    protected void onPause() {
        pause_start_time = System.currentTimeMillis();
        super.onPause();

        unregisterReceiver(networkChangeReceiver);
        networkChangeReceiver.destroy();

        KeyboardUtils.hideKeyboard(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    /**
     * Registers the network receiver and finishes any shortcut that was waiting for the
     * desktop-shortcut permission.
     */
    @Override
    protected void onResume() {
        try {
            super.onResume();
        } catch (Exception e) {
            Logger.e(e.getMessage());
        }
        // RECEIVER_EXPORTED is the Context flag that lets broadcasts from other apps, such as the
        // system connectivity broadcast, reach this receiver.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), RECEIVER_EXPORTED);
        // After the user returns from the permission settings opened by the shortcut dialog, the
        // first pending event is created. createShortcutWithGlideImage then removes it, so it is
        // not created twice.
        try {
            if (ShortcutHelper.checkPermission(this)) {
                if (shortcutList.size() > 0) {
                    createShortcutWithGlideImage(shortcutList.get(0));
                }
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            LogUtils.e(e.getMessage(), e);
        }

    }

    /**
     * Repeats the auto-close update from onStart when the activity leaves the screen.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ServiceConnectionManager.getMyService(service -> {
            service.updateAutoClose(true);
        });
    }

    /**
     * 画中画、分屏、自由窗
     *
     * @param isInMultiWindowMode
     * @param newConfig
     */
    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode, Configuration newConfig) {
        // Logs whether the new configuration text mentions freeform windowing, then dismisses the
        // adjustments popup, whose fixed offsets were chosen for the previous window geometry.
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig);
        LogUtils.d("onMultiWindowModeChanged" + isInMultiWindowMode);
        LogUtils.d("onMultiWindowModeChanged" + newConfig.toString().contains("mWindowingMode=freeform"));
        if (adjustmentWindow != null) {
            adjustmentWindow.dismiss();
        }
    }

    /**
     * Restores the GlobalConfig and DeviceStateManager singletons from the bundle they wrote in
     * onSaveInstanceState, so a recreated activity sees the same configuration and state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.d(" ----------------- MiiptvActivity onRestoreInstanceState");
        super.onRestoreInstanceState(savedInstanceState);

        GlobalConfig.getInstance().onRestoreInstanceState(savedInstanceState);
        DeviceStateManager.getInstance().onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.d(" ----------------- MiiptvActivity onSaveInstanceState");
        super.onSaveInstanceState(outState);
        GlobalConfig.getInstance().onSaveInstanceState(outState);
        DeviceStateManager.getInstance().onSaveInstanceState(outState);
    }

    /**
     * The same TouchToMouseListener handles both generic motion (hover, mouse and scroll input)
     * and touch. Both paths end in mouseManagerImpl's callbacks.
     */
    public void bindSurfaceViewEvent(TextureView miSurfaceView) {
        this.miTextureView = miSurfaceView;
        miSurfaceView.setOnGenericMotionListener(touchToMouseListener);
        miSurfaceView.setOnTouchListener(touchToMouseListener);
    }

    /**
     * Hands a ready-made mouse packet to the business service through ServiceConnectionManager's
     * binder callback.
     */
    public void sendMouseEventSafe(MouseData mouseData) {
        ServiceConnectionManager.getBusinessServiceBind(new ServiceConnectionManager.NotNullCallback<BusinessService.BusinessServiceBind>() {
            @Override
            public void doit(BusinessService.BusinessServiceBind businessServiceBind) {
                businessServiceBind.sendMouseEvent(mouseData);
            }
        });
    }

    /**
     * Sends a keyboard packet (kind, virtual or physical source, and key list) through the binder
     * callback. Every keyboard path in this class goes through here.
     */
    public void sendKeyboardEventSafe(KeyboardType keyboardType, KeyboardVirtual keyboardVirtual, List<KeyboardInfo> keyboardList) {
        ServiceConnectionManager.getBusinessServiceBind(new ServiceConnectionManager.NotNullCallback<BusinessService.BusinessServiceBind>() {
            @Override
            public void doit(BusinessService.BusinessServiceBind businessServiceBind) {
                businessServiceBind.sendKeyboardEvent(keyboardType, keyboardVirtual, keyboardList);
            }
        });
    }

    /**
     * Re-checks the connection when the user taps reconnect. For the "remote control disabled" and
     * "unplugged" statuses, the service is asked to re-query the server. Otherwise the pad/PC
     * binding is fetched again over HTTP.
     */
    private void retryConnectDebounceFun() {
        /**
         * 重连时重新查询服务端状态
         */
        if (DeviceStateManager.getInstance().getUiStatus() == ConnectingStatusType.CONNECTED_PcDisableRDP.type) {
            // Both PC-side states re-query the status from the service; the reply arrives as later
            // EventBus messages.
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiSendQueryStatus();
            });
        } else if (DeviceStateManager.getInstance().getUiStatus() == ConnectingStatusType.CONNECTED_PcUnPlugged.type) {
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiSendQueryStatus();
            });
        } else {
            LoginPresenter.getInstance().deviceBinding(MiIptvActivity.this, new MiOkGoHelper.CommonCallBack<DeviceBindingResult>() {

                @Override
                public void onOk(DeviceBindingResult deviceBindingResult) {
                    // When bound, the connecting panel is shown and connectView runs again after 2
                    // s if the PC is online, or after 20 s if not. Meanwhile a push request is
                    // sent.
                    if (deviceBindingResult.isBindPcAndPad()) {
                        reConnecting(deviceBindingResult.isPcOnline() ? 2000 : 20000);
                        MiApi.apiAzurePush_post_push().execute(new JsonCallback<ResponseBean<WakeupResponse>>() {
                            @Override
                            public void onSuccess(Response<ResponseBean<WakeupResponse>> response) {
                                WakeupResponse deviceBean = response.body().data;
                                if (deviceBean != null) {
                                    // A non-empty trackingId in the push result is only logged;
                                    // nothing else depends on it.
                                    if (!deviceBean.getResult().trackingId.isEmpty()) {
                                        Logger.d("推送成功 " + deviceBean.toString());
                                    }
                                }
                            }

                            @Override
                            public void onError(Response<ResponseBean<WakeupResponse>> response) {
                                super.onError(response);
                            }
                        });
                    } else {
                        // Not bound: the status becomes CONNECTED_PAD and the "PC not found" panel
                        // is shown.
                        DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PAD.type);
                        statusPcUnFind();
                    }

                }

                // A failed binding query changes nothing on screen.
                @Override
                public void onError(Object error) {

                }
            });
        }
    }

    /**
     * Wires every button, the mouse pad and the keyboard field, and seeds the scale and size
     * fields from the screen size before any stream-size event arrives.
     */
    @Override
    protected void initData() {
        btnReConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reconnect taps go through retryConnectDebounce with a 1000 ms window.
                retryConnectDebounce.debounce(() -> {
                    Logger.d("retryConnectDebounce");
                    retryConnectDebounceFun();
                }, 1000);
            }
        });

        // One touch listener tells a drag from a tap. Movement over 10 px turns the gesture into a
        // drag that moves the menu column. Releasing without moving toggles the button panel.
        btnExpandMenus.setOnTouchListener(new View.OnTouchListener() {
            private float startY;
            private boolean isMoving = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Raw screen Y is used because the view itself moves during the drag, which would
                // make view-relative coordinates jump.
                final float y = event.getRawY();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startY = y;
                        isMoving = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (Math.abs(y - startY) > 10) {
                            isMoving = true;
                        }

                        // The menu follows the finger only while it stays more than 80 dp from
                        // both the top and the bottom of the screen.
                        if (isMoving && ScreenUtils.getScreenHeight() - y > UnitConverseUtils.dp2px(80) && y > UnitConverseUtils.dp2px(80)) {
                            // v.getHeight() >> 1 is half the button height, which centres the menu
                            // on the finger. Example: y=600 with a 120 px button puts the menu at
                            // 540.
                            llMainMenus.setY(y - (v.getHeight() >> 1));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // On collapse, the adjustments button is deselected and the accessibility
                        // description switches to "expand". On expand, it switches to "collapse".
                        if (!isMoving) {
                            if (viewButtons.getVisibility() == View.VISIBLE) {
                                viewButtons.setVisibility(View.GONE);
                                ivChevrons.setImageResource(R.drawable.ic_chevrons_left);
                                btnAdjustments.setSelected(false);
                                btnExpandMenus.setContentDescription(getString(R.string.expand));
                            } else {
                                btnExpandMenus.setContentDescription(getString(R.string.collapse));
                                viewButtons.setVisibility(View.VISIBLE);
                                ivChevrons.setImageResource(R.drawable.btn_chevrons);
                            }
                        }
                        break;
                }
                // Returning true consumes every event, so this button has no separate click
                // listener.
                return true;
            }
        });
        btnAdjustments.setOnClickListener(v -> {
            btnAdjustments.setSelected(true);
            showAdjustmentPopup(btnAdjustments);
        });

        // Mode 0 is set by dispatchKeyEvent when a physical keyboard is used. Tapping the keyboard
        // button switches back to mode 1 before opening the soft keyboard.
        btnKeyBoard.setOnClickListener(v -> {
            if (GlobalConfig.getInstance().getKeyBoardMode() == 0) {
                GlobalConfig.getInstance().setKeyBoardMode(1);
                physicalKeyboardTips = true;
            }
            showKeyBroad();
        });
        // Keys are swallowed so the field's cursor does not move. Typed text reaches the PC
        // through the keyboard listener set in editTextOnChanged.
        keyboardEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // 阻止系统移动光标
                return true;
            }
        });
        // The mouse button toggles the pad; its selected state records whether the pad is open.
        btnMouse.setOnClickListener(v -> {
            if (btnMouse.isSelected()) {
                hideMouser();
            } else {
                showMouser();
            }
        });
        // Size of the mouse pad in pixels, used by onCoordinateChange to measure how far the pad
        // overlaps the video.
        int hintWidth = UnitConverseUtils.dp2px(180);
        int hintHeight = UnitConverseUtils.dp2px(240);
        draggableMouserView.setOnDraggableListener(new DraggableMouserView.OnDraggableListener() {
            // Minimising the pad shows the small top handle, hides the pad and drops the video
            // back to zero margins.
            @Override
            public void onHintMinClick() {
                mouserTop.setVisibility(View.VISIBLE);
                draggableMouserView.setVisibility(View.INVISIBLE);
                setMiSurfaceViewMargin(0, 0);
            }

            // Pushes the video left and up by how far the pad at (x, y) overlaps the picture. Each
            // overlap is doubled and becomes a margin. A negative or zero overlap on an axis gives
            // no margin on that axis.
            @Override
            public void onCoordinateChange(float x, float y, MouseDataState mouseDataState) {
                // Width is the decor view's, and height is the screen height without the gesture
                // inset.
                int screenX = getWindow().getDecorView().getRootView().getWidth();
                int screenY = ScreenUtils.getScreenHeight() - navigationBarHeight;
                LogUtils.d("onCoordinateChange x=" + x + "y=" + y + "screenX=" + screenX + "screenY=" + screenY);
                // aa and bb are twice the pad size minus the empty band beside the picture.
                // Example at 3x density, screen 2560×1600, picture 2560×1440, pad 540×720: aa =
                // 1080 and bb = (720 − 80) × 2 = 1280.
                int aa = (int) ((hintWidth - (screenX - surfaceWidth) / 2) * 2);
                int bb = (int) ((hintHeight - (screenY - surfaceHeight) / 2) * 2);
                // Continuing the example with the pad at x=1500, y=800: a = (1080 + 1500 − 2560) ×
                // 2 = 40 and c = (1280 − 800) × 2 = 960, so the margins become right 40 and bottom
                // 960.
                int a = (int) (aa + x - screenX) * 2;
                int c = (int) (bb - (screenY - y)) * 2;
                // When both are positive, both margins are applied. When one is negative, only the
                // other is kept. A value of exactly 0 on either axis falls to the final branch and
                // clears both.
                if (a > 0 && c > 0) {
                    setMiSurfaceViewMargin(a, c);
                } else if (a > 0 && c < 0) {
                    setMiSurfaceViewMargin(a, 0);
                } else if (a < 0 && c > 0) {
                    setMiSurfaceViewMargin(0, c);
                } else {
                    setMiSurfaceViewMargin(0, 0);
                }
            }
        }, mouseManagerImpl, miTextureView);
        // Tapping the handle brings the full pad back.
        mouserTop.setOnClickListener(v -> {
            draggableMouserView.setVisibility(View.VISIBLE);
            mouserTop.setVisibility(View.GONE);
        });
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLibOut();
            }
        });
        // Both settings buttons, on the status overlay and on the side menu, open SettingActivity.
        btnSetting.setOnClickListener(v -> {
            SettingActivity.startSettingActivity(MiIptvActivity.this);
        });
        btnSettings.setOnClickListener(v -> {
            SettingActivity.startSettingActivity(MiIptvActivity.this);
        });
        // Screenshot taps are debounced by 600 ms. runOnUiThread puts takePhoto on the main thread
        // whichever thread the debounce callback fires on.
        btnCamera.setOnClickListener(v -> {
            takePhotoDebounce.debounce(() -> runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    takePhoto();
                }
            }), 600);
        });
        // Recording taps are debounced the same way, and apiReCoding decides whether to start or
        // stop.
        btnComputerCamera.setOnClickListener(v -> {
            recordingDebounce.debounce(() -> runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    apiReCoding();
                }
            }), 600);

        });
        // The floating recording icon stops recording directly without asking the service whether
        // it is recording, and resets the recording button and clock.
        ivLuPing.setOnClickListener(v -> {
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiStopRecord();
            });
            btnComputerCamera.setSelected(false);
            stopLp();
        });
        // Seeds the scale fields with raw screen pixels. resetMiTextureView replaces them with
        // stream/view ratios once the stream size is known.
        screenHeightScale = ScreenUtils.getScreenHeight();
        screenWidthScale = ScreenUtils.getScreenWidth();
        // These become the baseline that the global layout listener compares against to detect
        // window resizes.
        org_screen_width = ScreenUtils.getScreenWidth();
        org_screen_height = ScreenUtils.getScreenHeight();
        Log.d(THIS_FILE, " screen_width = " + screenWidthScale +
                ", screen_height = " + screenHeightScale);

    }

    /**
     * Shows the cursor image when the mouse pad is not visible and hides it when the pad is
     * visible.
     */
    private void setMouserCursor() {
        if (draggableMouserView.getVisibility() != View.VISIBLE) {
            icMouserCursor.setVisibility(View.VISIBLE);
        } else {
            icMouserCursor.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Toggles screen recording based on what the service reports.
     */
    private void apiReCoding() {

        // While recording, stop it in the service and stop the clock. Otherwise, check storage
        // permission first and then start.
        ServiceConnectionManager.getMyService(myService -> {
            if (myService.apiIsRecoding()) {
                myService.apiStopRecord();
                stopLp();
            } else {
                LoginPresenter.getInstance().checkStoragePermission(MiIptvActivity.this, new MiOkGoHelper.CommonCallBack() {
                    @Override
                    public void onOk(Object o) {
                        // startLp runs before apiStartRecord. It requests MANAGE_EXTERNAL_STORAGE
                        // itself and starts the clock only when that permission is granted.
                        startLp();
                        ServiceConnectionManager.getMyService(myService -> {
                            myService.apiStartRecord();
                        });
                    }

                    @Override
                    public void onError(Object o) {

                    }
                });
            }
        });
    }

    /**
     * Binds the business service. The result comes back as a ServiceBindedEvent.
     */
    private void initService() {

        // After an account change, the flag is cleared and the running service is stopped, so the
        // following bind starts a service for the new account.
        if (GlobalConfig.getInstance().isAccountChanged()) {
            Logger.i(" account changed restart services");
            GlobalConfig.getInstance().setAccountChanged(false);
            ServiceConnectionManager.stopService(this);
        }

        ServiceConnectionManager.bindService();
    }

    /**
     * Handles the binding result. On a rebind the video surface is reattached. On a fresh bind the
     * client limits are refreshed. In both cases the pending desktop shortcuts are fetched.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ServiceBindedEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());

        Logger.d(" ------ ServiceBindedEvent alreadyBinded " + evt.alreadyBinded);
        if (evt.alreadyBinded) {
            // The view is looked up again and its touch listeners reattached before the surface is
            // handed to the service.
            miTextureView = findViewById(R.id.mi_textureview);
            bindSurfaceViewEvent(miTextureView);
            ServiceConnectionManager.getMyService(myService -> {
                myService.setVideoWindow(miTextureView, 1, 0);

                // After the surface is set, a keyframe is requested so decoding can restart from a
                // full frame on it.
                myService.apiRequireKeyframe();

                // If the decoder is not ready yet, the width is nudged by one pixel so the surface
                // is laid out again.
                if (!myService.getDecoderReady()) {
                    resizeSurfaceViewToSmallSize();
                }
            });
        } else { //全局为后台服务配置信息获取
            // Here the client configuration is fetched again only when a cached copy already
            // exists. The result updates the file-size limit, daily limit and current usage, and
            // replaces the cache entry.
            if (GlobalConfig.getInstance().aCache.getAsString("ClientConfig") != null) {
                MiApi.apiVersions_get_clientConfig().execute(new JsonCallback<ResponseBean<ClientConfig>>() {
                    @Override
                    public void onSuccess(Response<ResponseBean<ClientConfig>> response) {
                        ClientConfig clientConfig = response.body().data;
                        Logger.d("ClientConfig: " + clientConfig.toString());
                        // 文件传输限制和app限制
                        GlobalConfig.getInstance().setFileTransferLimit(clientConfig.getFileTransferLimit());
                        // The daily limit and usage counters in GlobalConfig come from this same
                        // response.
                        GlobalConfig.getInstance().setDayLimit(clientConfig.getDayLimit());
                        GlobalConfig.getInstance().setCurrentUsage(clientConfig.getCurrentUsage());
                        String json = GlobalConfig.gson.toJson(clientConfig);
                        GlobalConfig.getInstance().aCache.put("ClientConfig", json, GlobalConfig.REQUEST_CACHE_TIME);
                    }
                });
            }
        }

        // 拉取待创建的快捷方式
        MiApi.apiShortcutTobecreated_tobecreated().execute(new JsonCallback<ResponseBean<List<Shortcuts>>>() {
            // Each shortcut the server says is waiting for creation is reposted as a
            // LibCreateShortcutEvent, handled by this activity's subscriber below.
            @Override
            public void onSuccess(Response<ResponseBean<List<Shortcuts>>> response) {
                // The list is processed only when the response state code is 0.
                if (response.body().state.code == 0) {
                    List<Shortcuts> shortcutsList = response.body().data;
                    LibCreateShortcutEvent createShortcutEvent;
                    for (int i = 0; i < shortcutsList.size(); i++) {
                        createShortcutEvent = new LibCreateShortcutEvent(shortcutsList.get(i));
                        EventBus.getDefault().post(createShortcutEvent);
                    }
                }
            }
        });

    }

    /**
     * Moves the video away from the mouse pad or keyboard by setting right and bottom margins. A
     * bottom margin at or above the screen height is capped at the screen height, and the excess
     * becomes a negative top margin.
     */
    private void setMiSurfaceViewMargin(int right, int bottom) {
        if (bottom < ScreenUtils.getScreenHeight()) {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) miTextureView.getLayoutParams();
            layoutParams.rightMargin = right;
            layoutParams.bottomMargin = bottom;
            layoutParams.topMargin = 0;
            miTextureView.setLayoutParams(layoutParams);
        } else {
            // Example: screen height 1600 and bottom 1760 give bottomMargin 1600 and topMargin
            // −160.
            int diff = (bottom - ScreenUtils.getScreenHeight());
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) miTextureView.getLayoutParams();
            layoutParams.rightMargin = right;
            layoutParams.bottomMargin = ScreenUtils.getScreenHeight();
            layoutParams.topMargin = -diff;
            miTextureView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Ends the session. reqCode 31, posted by the auth-failure check when another device is found,
     * stops the service and shows the quit dialog whatever isAutoStop is. Any other code, such as
     * 131 from the quit confirmation, quits through LoginPresenter and finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void libPcConfirmDisconnetEven(LibPcConfirmDisconnetEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.d(evt.toString());
        LogUtils.d("LibPcConfirmDisconnetEvent");
        if (evt.reqCode == 31) {
            if (evt.isAutoStop) {
                ServiceConnectionManager.stopService(this);
                exitToast(R.string.quit_out);
            } else {
                ServiceConnectionManager.stopService(this);
                exitToast(R.string.quit_out);
            }
        } else {
            // The activity is finished only on this branch. The reqCode 31 branch leaves it open
            // behind the dialog.
            LoginPresenter.getInstance().quitAppFromRunningState(MiIptvActivity.this);
            finish();
        }

    }

    /**
     * 快捷方式创建事件
     *
     * @param evt
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibCreateShortcutEvent evt) {
        // Creates a desktop shortcut at once when the permission is held. Otherwise a dialog is
        // shown that can send the user to the permission settings; the shortcut is then created in
        // onResume.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.d("LibCreateShortcutEvent on MiIptvActivity");
        try {
            // checkPermission can throw reflection exceptions. They are logged in the catch below,
            // and the shortcut is dropped.
            if (!ShortcutHelper.checkPermission(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.shortcut_list_update_detected_update);//弹窗引导用户去申请桌面快捷方式权限
                builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ToastUtils.show(getString(R.string.later_on_please_go_to_the_grant_settings));
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The list is cleared before the add, so only the most recent shortcut
                        // waits for the permission.
                        shortcutList.clear();
                        shortcutList.add(evt);
                        ToastUtils.show(MiIptvActivity.this, getString(R.string.please_open_desktop_shortcut_permissions2));
                        ShortcutHelper.openShortcutPermission(MiIptvActivity.this);
                        dialogInterface.dismiss();
                    }
                });
                // The dialog is stored in miCustomDialog, which the other confirmation dialogs
                // also overwrite.
                miCustomDialog = builder.create();
                miCustomDialog.show();

                return;
            }
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException |
                 IllegalAccessException e) {
            LogUtils.e(e.getMessage(), e);
            return;
        }
        // Reached only when the permission check passed without throwing.
        createShortcutWithGlideImage(evt);
    }

    /**
     * Passes the shortcut's id, name, path, icon, type and document type to ShortcutHelper with
     * SplashActivity as the launch target, then drops the event from the pending list; the drop
     * does nothing if the event was not pending.
     */
    private void createShortcutWithGlideImage(LibCreateShortcutEvent evt) {
        ShortcutHelper.createShortcutWithGlideImage(this,
                evt.shortcuts.getId().toString(), evt.shortcuts.getScName(),
                evt.shortcuts.getScPath(), evt.shortcuts.getIconHashName(),
                evt.shortcuts.getDocType(), evt.shortcuts.getIcon(),
                SplashActivity.class, evt.shortcuts.getScType());
        shortcutList.remove(evt);
    }

    /**
     * Pushes the video mode currently stored in GlobalConfig to the service.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(VideoModeSetEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        ServiceConnectionManager.getMyService(myService -> {
            myService.apiSetVideoMode(GlobalConfig.getInstance().getVideoMode());
        });

    }

    /**
     * 接收新的Intent，已连线时启动快捷方式
     *
     * @param intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // A shortcut launch while already running is forwarded straight away only when the device
        // state comes after PC_CONNECTED in DSTATE's declaration order. Otherwise the parameter
        // stays in ShortcutSingleton and the AV_READY stage sends it.
        super.onNewIntent(intent);
        Logger.d("SC onNewIntent " + new Gson().toJson(intent));
        if (DeviceStateManager.getInstance().getState().ordinal() > DeviceStateManager.DSTATE.PC_CONNECTED.ordinal()) {
            // Stored in mShortcuts so the service callback below can read it.
            mShortcuts = ShortcutSingleton.getInstance().getShortcutParameter();
            if (mShortcuts != null) {
                ServiceConnectionManager.getMyService(myService -> {
                    myService.apiSendLaunchShortCut(mShortcuts);
                });
            }
        }
    }

    /**
     * Looks up the views, shows the status overlay, hooks up the keyboard field, drag-and-drop and
     * window insets, then draws the panel for the current UI status.
     */
    @Override
    public void initView() {
        statusFrameLayout = findViewById(R.id.frameLayout);
        miTextureView = (TextureView) findViewById(R.id.mi_textureview);
        btnReConnect = findViewById(R.id.btn_reconnect);
        btnEnterMain = findViewById(R.id.btn_enter_main);
        btnExpandMenus = findViewById(R.id.btn_expand_menus);
        ivChevrons = findViewById(R.id.iv_chevrons);
        viewButtons = findViewById(R.id.view_buttons);
        btnClose = findViewById(R.id.btn_close);
        btnAdjustments = findViewById(R.id.btn_adjustments);
        btnSettings = findViewById(R.id.btn_settings);
        btnSetting = findViewById(R.id.btn_setting);
        btnComputerCamera = findViewById(R.id.btn_computer_camera);
        btnCamera = findViewById(R.id.btn_camera);
        btnKeyBoard = findViewById(R.id.btn_keyboard);
        btnMouse = findViewById(R.id.btn_mouse);
        tvMouser = findViewById(R.id.tvMouser);
        icMouserCursor = findViewById(R.id.ic_mouser_cursor);
        draggableMouserView = findViewById(R.id.draggableMouserView);
        mouserTop = findViewById(R.id.ll_mouser_top);
        rootLayout = findViewById(R.id.root_layout);
        keyboardEditText = findViewById(R.id.input);
        llLuPing = findViewById(R.id.llLuPing);
        tvLp = findViewById(R.id.tvLuPing);
        llJp = findViewById(R.id.llJP);
        tvJp = findViewById(R.id.tvJp);
        ivLuPing = findViewById(R.id.ivLuPing);
        fileReceiveView = findViewById(R.id.ll_file_receive);
        tvFileReceiveViewTitle = findViewById(R.id.tv_file_receive_title);
        llFileSendNotice = findViewById(R.id.llFileSendNotice);
        tvFileSendNotice = findViewById(R.id.tvFileSendNotice);
        tvComputerCamera = findViewById(R.id.tv_computer_camera);
        connectionStateView = findViewById(R.id.connection_status);
        fileSenderContent = findViewById(R.id.file_sender);
        fileSenderPercent =  findViewById(R.id.file_sender_percent);
        fileSenderProgress = findViewById(R.id.file_sender_progress);
        llMainMenus = findViewById(R.id.ll_main_menus);
        // The overlay starts visible and is hidden once decoding is ready or the user enters from
        // the success panel.
        connectionStateView.setVisibility(View.VISIBLE);
        editTextOnChanged();
        // Accepts files dropped from other apps onto the root layout and queues them for sending
        // to the PC.
        rootLayout.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                switch (event.getAction()) {
                    // Returning true for DRAG_STARTED is what keeps this view receiving the later
                    // events of the same drag.
                    case DragEvent.ACTION_DRAG_STARTED: {
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENTERED: {
                        // 当拖动对象进入该视图时调用
                        break;
                    }
                    // Location updates are not used, so false is returned for them.
                    case DragEvent.ACTION_DRAG_LOCATION: {
                        return false;
                    }
                    case DragEvent.ACTION_DRAG_EXITED: {
                        // 当拖动对象离开该视图时调用
                        break;
                    }
                    // Drop order: take permission for the URIs, refuse more than 5 items, refuse
                    // when the daily quota is used up, refuse while a transfer is pending or
                    // running, then check storage permission and queue.
                    case DragEvent.ACTION_DROP: {
                        // 让 MiIptvActivity 拥有一个 DragAndDropPermission 对象来访问用户拖放的内容
                        MiIptvActivity.this.requestDragAndDropPermissions(event);
                        // The dropped content URIs are read under the permission taken on the line
                        // above.
                        ClipData clipData = event.getClipData();
                        if (clipData.getItemCount() > 5) {
                            ToastUtils.show(getString(R.string.please_select_a_file_to_send_each_time));
                            return true;
                        }
                        //如果已经到顶，则不再做任何动作
                        if (fMng.getRemainSize() == 0) {
                            // FileTransferExceedEvent is shown as the "maximum reached" dialog by
                            // this activity's handler.
                            EventBus.getDefault().post(new FileTransferExceedEvent());
                            return true;
                        }

                        if (clipData != null && clipData.getItemCount() > 0) {
                            // A new drop is accepted only when nothing is waiting to be sent and
                            // the transfer component is idle.
                            if (!(fMng.haveMorePendingFileForSending() || FileTransferComponentRx.getInstance(fMng).isRunning())) {
                                LoginPresenter.getInstance().checkStoragePermission(MiIptvActivity.this, new MiOkGoHelper.CommonCallBack() {
                                    @Override
                                    public void onOk(Object o) {
                                        // Two passes over the same items: the first checks each
                                        // size and sums them, the second queues them. Nothing is
                                        // queued if any check in the first pass fails.
                                        FileTransferInfo fNode;
                                        int count = clipData.getItemCount();
                                        Logger.d(" Drag :" + count + " into file transfer list !");
                                        long total_size = 0;
                                        // Items whose URI cannot be turned into a File are skipped
                                        // in both passes.
                                        for (int i = 0; i < count; ++i) {
                                            Uri fileUri = clipData.getItemAt(i).getUri();
                                            File f = UriUtils.uri2File(fileUri);
                                            if (f == null) {
                                                Logger.d("dragging file is null, uri = " + fileUri);
                                                continue;
                                            }
                                            // One oversized file aborts the whole drop.
                                            if (f.length() > GlobalConfig.getInstance().getFileTransferLimit()) {
                                                // The limit is shown in megabytes. For example,
                                                // 20,971,520 bytes / 1024 / 1024 shows as 20.
                                                Toast.makeText(MiIptvActivity.this, getString(R.string.cannot_send_files_larger_than_20mb, GlobalConfig.getInstance().getFileTransferLimit() / 1024 / 1024), Toast.LENGTH_SHORT).show();
                                                Logger.d("One is too bigger, skip the file !!!");
                                                return;
                                            }
                                            total_size += f.length();
                                        }
                                        // The summed size is checked against the remaining quota
                                        // before anything is queued.
                                        if (!fMng.canSendMoreFile(total_size)) {
                                            EventBus.getDefault().post(new FileTransferExceedEvent());
                                            Logger.d("Total file size is bigger, exceed maximum , totoal_size!!!" + total_size);
                                            return;
                                        }
                                        for (int i = 0; i < count; ++i) {
                                            Uri fileUri = clipData.getItemAt(i).getUri();
                                            File f = UriUtils.uri2File(fileUri);
                                            if (f == null) {
                                                Logger.d("dragging file is null, uri = " + fileUri);
                                                continue;
                                            }
                                            // Each file gets a fresh index from fMng before it
                                            // joins the send queue.
                                            fNode = new FileTransferInfo(f);
                                            fNode.setFileIndex(fMng.getFileIndex());
                                            fMng.addTransferFile(fNode);
                                        }
                                        ToastUtils.show(getString(R.string.file_in_queue));
                                    }

                                    @Override
                                    public void onError(Object error) {
                                        Logger.d("Dragging file, No right to access disk!!");
                                    }
                                });
                            } else {
                                // The notice banner hides itself after 5 seconds.
                                showFileToast(getString(R.string.transmitting_file_please_wait));
                                Logger.d("Filetransfer is pending, user try to add transfer again !!!");
                            }
                        }
                        break;
                    }
                    case DragEvent.ACTION_DRAG_ENDED: {
                        // 拖曳事件结束，无论拖放源是否被删除，都会调用此消息
                        break;
                    }
                    default: {
                        return false;
                    }
                }
                return true;
            }
        });

        // Records the gesture inset used for keyboard and pad calculations and consumes the system
        // window insets, so children are not inset by them.
        rootLayout.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // getSystemGestureInsets exists from API 29; on older systems navigationBarHeight
                // stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    navigationBarHeight = insets.getSystemGestureInsets().bottom;
                }
                return insets.consumeSystemWindowInsets();
            }
        });
        // The panel matches whatever status onStart or an earlier handler stored.
        connectView();
    }

    /**
     * Maps the stored UI status to one overlay panel. Any status not listed, including CONNECTING
     * and CONNECTED_PLAYING, shows the connecting panel.
     */
    private void connectView() {
        int status = DeviceStateManager.getInstance().getUiStatus();
        if (status == ConnectingStatusType.CONNECTED_PAD.type) {
            statusPcUnFind();
        } else if (status == ConnectingStatusType.CONNECTED_PAD_AND_PC.type) {
            statusBindSuccess();
        } else if (status == ConnectingStatusType.CONNECTED_PC_OFFLINE.type) {
            statusPcOffline();
        } else if (status == ConnectingStatusType.CONNECTED_PcUnPlugged.type) {
            statusPcUnPlugged();
        } else if (status == ConnectingStatusType.CONNECTED_PcDisableRDP.type) {
            statusCONNECTED_PcDisableRDP();
        } else if (status == ConnectingStatusType.CONNECTED_NO_NETWORK.type) {
            statusNoNetWork();
        } else {
            statusConnecting();
        }
    }

    /**
     * Each status method follows the same pattern: empty the overlay frame, inflate one layout
     * into it, and set which overlay buttons show.
     */
    private void statusConnecting() {
        statusFrameLayout.removeAllViews();
        View stateError = getLayoutInflater().inflate(R.layout.include_connecting, null);
        statusFrameLayout.addView(stateError);
        ProgressBar progressBar = statusFrameLayout.findViewById(R.id.connecting_progressBar);
        TextView tvLoading = statusFrameLayout.findViewById(R.id.tvLoading);
        // Hidden gesture: taps on the loading text are counted, and the sixth tap (count over 5)
        // switches logging to verbose, uploads the in-memory log and resets the counter.
        if (tvLoading != null) {
            tvLoading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadLogClickCount++;
                    if (uploadLogClickCount > 5) {
                        GlobalConfig.getInstance().setLogLevel(Log.VERBOSE);
                        uploadLogClickCount = 0;
                        MemLogStrategy.WriteHandler.upload("mem");
                        Toast.makeText(MiIptvActivity.this, "开始上传Log", Toast.LENGTH_SHORT).show();

                    }
                }
            });
        }
        btnStatusConnecting();
    }
    /**
     * A field rather than a local, so the count survives the panel being re-inflated.
     */
    int uploadLogClickCount = 0;

    /**
     * Shows the connecting panel for delay ms, then redraws from whatever status is stored at that
     * time. The buttons are hidden meanwhile.
     */
    private void reConnecting(long delay) {
        try {
            statusFrameLayout.removeAllViews();
        } catch (Exception e) {

        }
        View stateError = getLayoutInflater().inflate(R.layout.include_connecting, null);
        statusFrameLayout.addView(stateError);
        ProgressBar progressBar = statusFrameLayout.findViewById(R.id.connecting_progressBar);
        Handler handler = new Handler();
        // Uses a new Handler and not the field, so onDestroy's callback removal does not cover
        // this post.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connectView();
            }
        }, delay);
        btnStatusConnecting();

    }

    /**
     * Same pattern as the other status panels, but any exception while inflating is swallowed.
     */
    private void statusPcOffline() {
        try {
            Log.d(THIS_FILE, "statusPcOffline, status= " + DeviceStateManager.getInstance().getUiStatus());
            statusFrameLayout.removeAllViews();
            View stateError = getLayoutInflater().inflate(R.layout.include_connection_pc_offline, null);
            statusFrameLayout.addView(stateError);
            btnStatusError();
        } catch (Exception e) {
        }
    }

    /**
     * Panel for a pad with no bound PC; reconnect and settings are shown.
     */
    private void statusPcUnFind() {
        statusFrameLayout.removeAllViews();
        View stateError = getLayoutInflater().inflate(R.layout.include_connection_pc_unfind, null);
        statusFrameLayout.addView(stateError);
        btnStatusError();
    }

    // 未插电
    private void statusPcUnPlugged() {
        // Panel for a PC reported as running without external power.
        Logger.d("MS statusPcUnPlugged, status= " + DeviceStateManager.getInstance().getUiStatus());
        statusFrameLayout.removeAllViews();
        View statePcUnPlugged = getLayoutInflater().inflate(R.layout.include_connection_pc_unplugged, null);
        statusFrameLayout.addView(statePcUnPlugged);
        btnStatusError();
    }

    /**
     * Panel for a PC whose remote control is switched off.
     */
    private void statusCONNECTED_PcDisableRDP() {
        Logger.d("MS statusCONNECTED_PcDisableRDP, status= " + DeviceStateManager.getInstance().getUiStatus());
        statusFrameLayout.removeAllViews();
        View statePc = getLayoutInflater().inflate(R.layout.include_connected_pcdisablerdp, null);
        statusFrameLayout.addView(statePc);
        btnStatusError();
    }

    /**
     * Panel for lost network, chosen by NoNetWorkEvent.
     */
    private void statusNoNetWork() {
        Logger.d("MS statusNoNetWork, status= " + DeviceStateManager.getInstance().getUiStatus());
        statusFrameLayout.removeAllViews();
        View statePc = getLayoutInflater().inflate(R.layout.include_no_network, null);
        statusFrameLayout.addView(statePc);
        btnStatusError();
    }

    /**
     * Uses the same no-network layout as statusNoNetWork.
     */
    private void statusPcDisConnect() {
        Logger.d("MS statusNoNetWork, status= " + DeviceStateManager.getInstance().getUiStatus());
        statusFrameLayout.removeAllViews();
        View statePc = getLayoutInflater().inflate(R.layout.include_no_network, null);
        statusFrameLayout.addView(statePc);
        btnStatusError();
    }

    /**
     * 退出后弹出提示对话框
     */
    private void exitToast(int msg) {
        // MiLogOutDialog shows the given string resource as its message.
        MiLogOutDialog dialog = new MiLogOutDialog(this, getString(msg));
        dialog.show();
    }

    /**
     * Notice banner used by showFileToast; it is assigned in initView.
     */
    View llFileSendNotice;

    /**
     * Shows a file-transfer notice and schedules its hiding 5 seconds later on the field handler,
     * which onDestroy clears.
     */
    private void showFileToast(String msg) {
        llFileSendNotice.setVisibility(View.VISIBLE);
        tvFileSendNotice.setText(msg);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(llFileSendNotice!=null){
                    llFileSendNotice.setVisibility(View.GONE);
                }
            }
        }, 5 * 1000L);
    }

    /**
     * Shows the "file received" notice for 10 seconds. Tapping it opens the system document picker
     * at the received file's location.
     */
    private void showFileReceiverView(String filePath) {
        fileReceiveView.setVisibility(View.VISIBLE);
        String content = getString(R.string.reception_successful_click);
        tvFileReceiveViewTitle.setText(Html.fromHtml(content));
        // A notice still on screen has its timer cancelled, so only the newest countdown hides the
        // view.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // 10 s total with 1 s ticks. onTick does nothing, and onFinish hides the notice.
        countDownTimer = new CountDownTimer(10 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // 倒计时结束后隐藏提示
                try {
                    fileReceiveView.setVisibility(View.GONE);
                } catch (Exception e) {

                }

            }
        };
        // 开始倒计时
        countDownTimer.start();

        // 设置文件接收的点击事件
        fileReceiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors while building or starting the picker intent are logged and ignored.
                try {
                    // 构造定位到接收文件的 Uri
                    String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
                    // The external storage root is stripped to get the path used by the primary
                    // storage volume. Example: /storage/emulated/0/Download/a.txt becomes
                    // Download/a.txt.
                    String relativePath = filePath.startsWith(rootPath) ? filePath.substring(rootPath.length()) : filePath;
                    // URLEncoder also encodes the slash, so Download/a.txt becomes
                    // Download%2Fa.txt in the document URI.
                    Uri downloadUri = Uri.parse("content://com.android.externalstorage.documents/document/primary:" + URLEncoder.encode(relativePath, "UTF-8"));
                    // 创建 Intent，使用 ACTION_OPEN_DOCUMENT 并附加 Uri
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    // The picker's result returns through onActivityResult with PICK_FILE_REQUEST.
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, downloadUri);

                    // 启动文件选择器
                    startActivityForResult(intent, PICK_FILE_REQUEST);
                } catch (Exception e) {
                    LogUtils.d(e);
                }
            }
        });

    }

    /**
     * Sets the status back to CONNECTING and shows the connecting panel.
     */
    private void reBindSuccess() {
        DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTING.type);
        statusConnecting();
    }

    /**
     * Panel for a bound, reachable PC. It offers the enter button.
     */
    private void statusBindSuccess() {
        statusFrameLayout.removeAllViews();
        View statePc = getLayoutInflater().inflate(R.layout.include_connection_pc_bind_success, null);
        statusFrameLayout.addView(statePc);
        btnStatusSuccess();
    }

    /**
     * While connecting, all three overlay buttons are hidden.
     */
    private void btnStatusConnecting() {
        btnReConnect.setVisibility(View.GONE);
        btnSetting.setVisibility(View.GONE);
        btnEnterMain.setVisibility(View.GONE);
    }

    /**
     * Error panels offer reconnect and settings but not entry.
     */
    private void btnStatusError() {
        btnReConnect.setVisibility(View.VISIBLE);
        btnSetting.setVisibility(View.VISIBLE);
        btnEnterMain.setVisibility(View.GONE);
    }

    /**
     * The success panel offers entry only.
     */
    private void btnStatusSuccess() {
        btnReConnect.setVisibility(View.GONE);
        btnSetting.setVisibility(View.GONE);
        btnEnterMain.setVisibility(View.VISIBLE);
        // Entering just hides the overlay, uncovering the video; no other activity is started.
        btnEnterMain.setOnClickListener(view -> {
            startMainActivity();

        });
    }

    /**
     * 重新绑定时断开所有连接
     *
     * @param evt
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibPcBindedEvent evt) {
        // A new binding causes the service to disconnect all current connections.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        ServiceConnectionManager.getMyService(myService -> {
            myService.apiDisconnect();
        });
        Logger.d("Re-bind here, disconnect all the connection here !!!");
    }

    /**
     * Hides the overlay so the video underneath shows.
     */
    private void startMainActivity() {
        connectionStateView.setVisibility(View.GONE);
    }

    /**
     * Forces a surface re-layout by alternating the width between the stored screen width and one
     * pixel less. Example: 2560 becomes 2559, and the next call returns it to 2560.
     */
    private void resizeSurfaceViewToSmallSize() {
        // 在两种宽度之间切换以改变画面尺寸
        ViewGroup.LayoutParams lp = miTextureView.getLayoutParams();
        Log.d(THIS_FILE, "resizeSurfaceViewToSmallSize, lp.height = " + lp.height + ", real height = " + ScreenUtils.getScreenHeight());
        // The int width is compared with a double, so the check matches only when the current
        // width is exactly one less than the stored width.
        if (lp.width == org_screen_width - 1) {
            lp.width = (int) (org_screen_width);
        } else {
            lp.width = (int) (org_screen_width - 1);
        }
        miTextureView.setLayoutParams(lp);
    }

    /***
     * PC 分辨率变化时更新坐标缩放比例
     *
     * @param evt
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessage(LibVideoSizeChangeEvent evt){
        // Sticky subscriber. The resolution is read from DeviceStateManager's stored event, not
        // from the delivered one.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        // Example: PC 3840×2160 over a 1920×1080 stream gives 2.0 on both axes for sendMouse.
        LibVideoSizeChangeEvent e = DeviceStateManager.getInstance().getPcResolutionEvt();
        sourceWidth = (double) (e.width);
        sourceHeight = (double) (e.height);
        // Before any stream size is known, videoWidth is 0 and these become infinity.
        // resetMiTextureView recomputes both once the size arrives.
        sourceWidthScale = (sourceWidth / videoWidth);
        sourceHeightScale = (sourceHeight / videoHeight);
    }

    /**
     * 视频流尺寸变化时重新计算画面大小
     *
     * @param evt
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void updateSurfaceViewWidthHeight(LibStreamSizeChangeEvent evt) {
        // Sticky subscriber: the latest stream size is delivered on registration as well as on
        // change.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        videoWidth = evt.width;
        videoHeight = evt.height;
        // Lays out again using the last known window size; the window size itself is unchanged.
        resetMiTextureView(org_screen_width, org_screen_height);
    }

    /**
     * 获取cert，key后重连
     *
     * @param evt
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessage(LibUpdateCertEvent evt) {
        // Refreshes credentials and restarts the service. With no cached device code, code, cert,
        // key and token are fetched, cached, and the service restarted. Otherwise the service is
        // rebound right away. The client configuration is fetched when it is not cached.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        // The service is stopped first in both branches, so the later bind starts it with the new
        // credentials.
        ServiceConnectionManager.stopService(GlobalConfig.getInstance().getCtx());
        if (GlobalConfig.getInstance().aCache.getAsString("DeviceCodeBean") == null) {
            MiApi.apiDevicecodeCode_get(GlobalConfig.getInstance().getDeviceUiniqID()
            ).execute(new JsonCallback<ResponseBean<DeviceCodeBean>>() {
                @Override
                public void onSuccess(Response<ResponseBean<DeviceCodeBean>> response) {
                    DeviceCodeBean deviceBean = response.body().data;
                    // The random code, cert and key are replaced every time, but the token only
                    // when the response carries a non-empty one.
                    GlobalConfig.getInstance().setRandomCode(deviceBean.code);
                    GlobalConfig.getInstance().setCert(deviceBean.cert);
                    GlobalConfig.getInstance().setKey(deviceBean.key);
                    if (deviceBean.token != null && !deviceBean.token.isEmpty()) {
                        GlobalConfig.getInstance().setToken(deviceBean.token);
                    }
                    String json = GlobalConfig.gson.toJson(deviceBean);
                    GlobalConfig.getInstance().aCache.put("DeviceCodeBean", json, GlobalConfig.REQUEST_CACHE_TIME);
                    // The service is restarted after the new values are saved, so it picks them
                    // up.
                    ServiceConnectionManager.stopService(MiIptvActivity.this);
                    ServiceConnectionManager.bindService();
                }

                @Override
                public void onError(Response<ResponseBean<DeviceCodeBean>> response) {
                    super.onError(response);
                }
            });
        } else {
            // A cached device code means credentials are already present, so only a rebind is
            // needed.
            ServiceConnectionManager.bindService();//重连
        }
        // Same limit refresh as in the binding handler, but run here when no cached copy exists.
        if (GlobalConfig.getInstance().aCache.getAsString("ClientConfig") == null) {
            MiApi.apiVersions_get_clientConfig().execute(new JsonCallback<ResponseBean<ClientConfig>>() {
                @Override
                public void onSuccess(Response<ResponseBean<ClientConfig>> response) {
                    ClientConfig clientConfig = response.body().data;
                    Logger.d("ClientConfig 2: " + clientConfig.toString());
                    // 文件传输限制和app限制
                    GlobalConfig.getInstance().setFileTransferLimit(clientConfig.getFileTransferLimit());
                    GlobalConfig.getInstance().setDayLimit(clientConfig.getDayLimit());
                    GlobalConfig.getInstance().setCurrentUsage(clientConfig.getCurrentUsage());
                    String json = GlobalConfig.gson.toJson(clientConfig);
                    GlobalConfig.getInstance().aCache.put("ClientConfig", json, GlobalConfig.REQUEST_CACHE_TIME);
                }
            });
        }
    }

    /**
     * 按屏幕与视频尺寸计算画面大小
     *
     * @param screenWidth
     * @param screenHeight
     */
    private void resetMiTextureView(double screenWidth, double screenHeight) {
        // Fits the stream into the given window size keeping its aspect ratio. The result becomes
        // the view size, the touch scale ratios and surfaceWidth and surfaceHeight.
        this.org_screen_width = screenWidth;
        this.org_screen_height = screenHeight;

        // Window size is truncated to whole pixels; the stored originals keep the double values.
        final int width = (int) screenWidth;
        int height = (int) screenHeight;
        Log.d(THIS_FILE, "updateSurfaceViewWidthHeight" + "width:" + width + "height:" + height + "videoWidth" + videoWidth + "videoHeight" + videoHeight);
        Logger.d("updateSurfaceViewWidthHeight" + "width:" + width + "height:" + height + "videoWidth" + videoWidth + "videoHeight" + videoHeight);
        Logger.d("updateSurfaceViewWidthHeight" + "width:" + width + "height:" + height + "videoWidth" + videoWidth + "videoHeight" + videoHeight);
        // A handler can run before initView assigned the view, so it is looked up here if missing.
        if (null == miTextureView) {
            miTextureView = (TextureView) findViewById(R.id.mi_textureview);
        }
        ViewGroup.LayoutParams lp = miTextureView.getLayoutParams();
        // The branches below cover every case: too wide only, too tall only, or both (each scaled
        // down), and neither (scaled up to fit).
        if (videoWidth > width || videoHeight > height) {
            // Too wide only: full width, with the height shrunk by the same proportion. Example:
            // stream 3000×1000 in 2000×1600 gives 2000×666.
            if (videoWidth >= width && videoHeight <= height) {
                lp.width = width;
                lp.height = (int) (videoHeight - (videoWidth - width) / videoWidth * videoHeight);
            } else if (videoHeight >= height && videoWidth <= width) {
                lp.height = height;
                int temp = (int) ((videoHeight - height) / videoHeight * videoWidth);
                lp.width = (int) (videoWidth - temp);
            } else if (videoHeight >= height && videoWidth >= width) {
                double scaleX = (float) width / videoWidth;
                double scaleY = (float) height / videoHeight;
                if (scaleX < scaleY) {
                    lp.width = (int) (videoWidth * scaleX);
                    lp.height = (int) (videoHeight * scaleX);
                } else {
                    lp.width = (int) (videoWidth * scaleY);
                    lp.height = (int) (videoHeight * scaleY);
                }
            }
        } else {
            // Stream smaller than the window: scaled up by the smaller ratio. Example: 1280×720 in
            // 2560×1600 gives ratios 2.0 and 2.22, so the view becomes 2560×1440.
            double scaleX = (float) width / videoWidth;
            double scaleY = (float) height / videoHeight;
            if (scaleX < scaleY) {
                lp.width = (int) (videoWidth * scaleX);
                lp.height = (int) (videoHeight * scaleX);
            } else {
                lp.width = (int) (videoWidth * scaleY);
                lp.height = (int) (videoHeight * scaleY);
            }
        }
        // 计算视频层和屏幕的宽高比，作为触摸计算使用
        screenWidthScale = videoWidth / (double) lp.width;
        // Example: a 1920-wide stream in a 2560-wide view gives screenWidthScale 0.75.
        screenHeightScale = videoHeight / (double) lp.height;
        // Stored for onCoordinateChange, which compares the picture size with the screen.
        surfaceHeight = lp.height;
        surfaceWidth = lp.width;
        DeviceStateManager.getInstance().addLogs("updateSurfaceViewWidthHeight" + "2 " + "lp.width:" + lp.width + "lp.height:" + lp.height + "surfaceHeight:" + surfaceHeight + "surfaceWidth:" + surfaceWidth);
        Log.d(THIS_FILE, "updateSurfaceViewWidthHeight" + "2 " + "lp.width:" + lp.width + "lp.height:" + lp.height + "surfaceHeight:" + surfaceHeight + "surfaceWidth:" + surfaceWidth);
        Logger.d("updateSurfaceViewWidthHeight" + "2 " + "lp.width:" + lp.width + "lp.height:" + lp.height + "surfaceHeight:" + surfaceHeight + "surfaceWidth:" + surfaceWidth);
        // Recomputed here because the stream size may have changed since the last resolution
        // event.
        sourceWidthScale = sourceWidth / videoWidth;
        sourceHeightScale = sourceHeight / videoHeight;
        // Setting the params and requesting layout applies the new size on the next layout pass.
        miTextureView.setLayoutParams(lp);
        miTextureView.requestLayout();
    }

    /**
     * UI连线预连线状态
     *
     * @param evt
     */
    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LibPcOnlineEvent evt) {
        // Chooses the panel from the PC's power and remote-control flags. The remote-control check
        // runs last, so a disabled remote control overrides the power result.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        // 插电状态改变
        if (evt.powerState == 0) {
            // powerState 0 shows the unplugged panel. Any other value shows the success panel.
            DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PcUnPlugged.type);
            statusPcUnPlugged();
        } else {
            DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PAD_AND_PC.type);
            statusBindSuccess();
        }
        // This overwrites the status set just above, so the RDP-disabled panel wins.
        if (!evt.isRemoteCtrlEnable) {
            DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PcDisableRDP.type);
            statusCONNECTED_PcDisableRDP();
        }
        // Moving from PC_ONLINE to PC_TRYCONNECT arms the LibPcTryConnectEvent handler below,
        // which acts only in that state.
        if (DeviceStateManager.getInstance().getState().equals(DeviceStateManager.DSTATE.PC_ONLINE)) {
            DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PC_TRYCONNECT);
        }
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AvReadyTooLongEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.i("lib api AvReadyTooLongEvent");
        // The video window is restarted on the current surface, with the same one-pixel nudge as
        // on bind when the decoder is not ready.
        ServiceConnectionManager.getMyService(myService -> {
            myService.restartVideoWindow(miTextureView, 1, 0);
            if (!myService.getDecoderReady()) {
                resizeSurfaceViewToSmallSize();
            }
        });
    }

    @Subscribe(sticky = false, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LibPcTryConnectEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        // The state moves to PC_CONNECTING before connecting, so a repeated event finds a
        // different state and does nothing.
        if (DeviceStateManager.getInstance().getState().equals(DeviceStateManager.DSTATE.PC_TRYCONNECT)) {
            Logger.i("lib api LibPcTryConnectEvent");
            DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PC_CONNECTING);
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiConnect(true);
            });
        }
    }

    /**
     * Records AV_READY in DeviceStateManager. The UI side of that stage runs in
     * onMessage(LibStageChangedEvent).
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LibAVReadyEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.AV_READY);
    }

    /**
     * Reports the finished shortcut id to the server.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ShortCutResultEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        MiOkGoHelper.shortcutDone(evt.id, null);
    }

    /**
     * Shows sending progress. A non-empty reason replaces the percentage text, and 100 hides the
     * bar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileTransferSendProgressEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        fileSenderContent.setVisibility(View.VISIBLE);
        // The bar is fixed to a 0–100 range, matching evt.progress as a percentage.
        fileSenderProgress.setMax(100);
        fileSenderProgress.setProgress(evt.progress);
        String speedText = getString(R.string.file_sender_percent, evt.progress) + "%";
        if (evt.reason != null && !evt.reason.isEmpty()) {
            speedText = evt.reason;
        }
        fileSenderPercent.setText(speedText);
        // Hides on exactly 100; a completion notice comes separately from FileTransferDoneEvent.
        if (evt.progress == 100) {
            fileSenderContent.setVisibility(View.GONE);
        }
    }


    /**
     * Hides the progress bar and shows the completion notice for 5 seconds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(FileTransferDoneEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        fileSenderContent.setVisibility(View.GONE);
        showFileToast(getString(R.string.send_file_complete));
    }

    /**
     * Stores the no-network status and redraws the overlay panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(NoNetWorkEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_NO_NETWORK.type);
        connectView();
    }

    /**
     * Builds a new popup on each tap with power, reboot and lock-screen actions. It is anchored to
     * the adjustments button, 20 px left and 400 px up.
     */
    private void showAdjustmentPopup(View view) {
        View layout = LayoutInflater.from(this).inflate(R.layout.pup_adjustment_layout, null);
        // Focusable, so the popup takes key events and a tap outside closes it.
        adjustmentWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Any key on the close item dismisses the popup; false lets the key continue to other
        // handlers.
        adjustmentWindow.getContentView().findViewById(R.id.keyBroadClose).setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                adjustmentWindow.dismiss();
                return false;
            }
        });
        // 点击外部区域关闭 PopupWindow
        adjustmentWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The transparent background together with outside-touch is what lets taps outside dismiss
        // the popup.
        adjustmentWindow.setOutsideTouchable(true);
        // Dismissing by any route deselects the adjustments button.
        adjustmentWindow.setOnDismissListener(() -> {
            if (null != MiIptvActivity.this.btnAdjustments) {
                MiIptvActivity.this.btnAdjustments.setSelected(false);
            }
        });

        // 设置 PopupWindow 的点击事件
        btnPower = adjustmentWindow.getContentView().findViewById(R.id.ll_power);
        // These buttons are reassigned from each new popup, so they point into the latest one.
        btnRotate = adjustmentWindow.getContentView().findViewById(R.id.ll_rotate);
        btnLockAccess = adjustmentWindow.getContentView().findViewById(R.id.ll_lock_access);
        btnPower.setOnClickListener(v -> showPowerDialog());
        btnRotate.setOnClickListener(v -> showRotateDialog());
        // Lock sends the command right away without a confirmation dialog and closes the popup.
        btnLockAccess.setOnClickListener(v -> {
            btnAdjustments.setSelected(false);
            adjustmentWindow.dismiss();
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiSendLockScreenCmd();
            });
        });

        // 显示 PopupWindow，向左偏移20px，向上偏移400px
        adjustmentWindow.showAsDropDown(view, -20, -400);
    }

    /**
     * After rotation or a resize, keyboard detection restarts from a fresh baseline, the keyboard
     * field loses focus, the shortcut bar is removed and the video margins reset.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // 0 makes the next layout pass record a new baseline instead of reading the size change as
        // a keyboard.
        rootViewVisibleHeight = 0;
        //关闭焦点，关闭键盘
        keyboardEditText.setFocusable(false);
        keyboardEditText.setFocusableInTouchMode(false);
        keyboardEditText.clearFocus();
        // removeView does nothing if key_view is not attached or is null.
        rootLayout.removeView(key_view);
        // Margins are reset only when keyBordShowing is false.
        initMiSureViewMargin();
        // Hiding the soft input is delayed 100 ms, after the focus changes above have been
        // applied.
        keyboardEditText.postDelayed(() -> {
            try {
                imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(keyboardEditText.getWindowToken(), 0);
            } catch (Exception e) {

            }
        }, 100);

    }

    /**
     * Installs one global layout listener on the decor view. It lays the video out again when the
     * window size changes and detects the soft keyboard from changes in visible height.
     */
    private void rootViewGlobalLayoutListener() {
        // 注册一个全局监听器
        if (rootView != null && globalLayoutListener != null) {
            // Removes the listener added on the previous onStart, so listeners do not pile up.
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
        rootView = this.getWindow().getDecorView();
        globalLayoutListener = () -> {
            // A layout callback after destruction only clears the baseline.
            if (isDestroyed()) {
                rootViewVisibleHeight = 0;
                return;
            }
            int width = rootView.getWidth();
            int height = rootView.getHeight();
            // A window size different from the stored one triggers resetMiTextureView, which also
            // stores the new size.
            if (width != org_screen_width || height != org_screen_height) {
                resetMiTextureView(width, height);
            }
            // 获取当前根视图在屏幕上显示的大小
            Rect r = new Rect();
            // The visible frame excludes whatever the soft keyboard covers, so its height drops
            // when the keyboard opens.
            rootView.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            //  init
            if (rootViewVisibleHeight == 0) {
                // The first measurement becomes the baseline, minus the gesture inset, and nothing
                // else happens on that pass.
                rootViewVisibleHeight = visibleHeight - navigationBarHeight;
                return;
            }
            // 改变配置
            if (isChangingConfigurations()) {
                // Size changes during a configuration change are ignored; onConfigurationChanged
                // resets the baseline instead.
                return;
            }
            // No change in visible height, so nothing to do.
            if (rootViewVisibleHeight == visibleHeight) {
                return;
            }
            // A positive difference means the visible area shrank.
            int heightDifference = rootViewVisibleHeight - visibleHeight;
            // Shrinking by over 200 px counts as the keyboard opening (outside multi-window).
            // Example: baseline 1552 and visible 900 show the bar for a keyboard of 1600 − 900 =
            // 700.
            if (rootViewVisibleHeight - visibleHeight > 200 && !isInMultiWindowMode() && !isDestroyed()) {
                rootViewVisibleHeight = visibleHeight;
                showAViewOverKeyBoard(true, (int) (org_screen_height - visibleHeight));
            } else if (visibleHeight - rootViewVisibleHeight > 200 || isInMultiWindowMode()) {
                // Growing by over 200 px, or any change in multi-window mode, counts as the
                // keyboard closing. heightDifference is negative here, for example −700.
                rootViewVisibleHeight = visibleHeight;
                showAViewOverKeyBoard(false, heightDifference);
                initMiSureViewMargin();
            }
        };
        // Registered after the removal above, so exactly one listener from this method is
        // attached.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Clears the keyboard field and sends what it reports to the PC as virtual keyboard events.
     */
    private void editTextOnChanged() {
        if (null == keyboardEditText) {
            return;
        }

        keyboardEditText.setText("");

        keyboardEditText.addKeyboardListener((type, value) -> {
            KeyboardInfo keyboardInfo;
            keyboardInfo = new KeyboardInfo();
            keyboardInfo.setStr(value);

            // Each callback becomes one packet with a single KeyboardInfo of the reported type.
            sendKeyboardEventSafe(type, KeyboardVirtual.VIRTUAL, Collections.singletonList(keyboardInfo));
        });
    }

    /**
     * Shows or removes the shortcut-key bar above the soft keyboard and records the keyboard state
     * used by scrolling and margin resets.
     */
    private void showAViewOverKeyBoard(boolean isOpen, int keyboardHeight) {
        keyBordShowing = isOpen;
        // Doubled height used as part of the clamp in singleFingerScroll.
        keyBordHeight = keyboardHeight * 2;
        if (isOpen) {
            // The mouse pad is closed so it does not sit under the keyboard.
            hideMouser();
            if (null != key_view) {
                rootLayout.removeView(key_view);
            }
            // A bar from an earlier opening is removed first, so there is at most one bar.
            key_view = View.inflate(this, R.layout.shortcut_key, null);
            // 在 key_view 初始化后调用
            initShortKeyButtons();
            // ConstraintSet connects views by id, so the new view needs a generated one.
            key_view.setId(View.generateViewId());

            // 将视图添加到容器中
            rootLayout.addView(key_view);

            // 创建 ConstraintLayout 布局参数
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

            // 设置布局参数到 key_view 上
            key_view.setLayoutParams(layoutParams);
            // 设置约束，将子视图放在底部
            ConstraintSet constraintSet = new ConstraintSet();
            // The view is added before cloning and applying, because applyTo sets constraints only
            // on current children.
            constraintSet.clone(rootLayout);
            // The bar sits keyboardHeight − 92 px above the bottom. Example: a 700 px keyboard
            // gives a 608 px margin.
            constraintSet.connect(key_view.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, keyboardHeight - 92);
            // 将左侧约束设置为父容器的左侧
            constraintSet.connect(key_view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
            // 应用约束
            constraintSet.applyTo(rootLayout);
            // 手动请求重新布局
            key_view.requestLayout();

        } else {
            // In multi-window mode the bar added by showKeyBroad stays when the keyboard closes.
            if (null != key_view) {
                if (!isInMultiWindowMode()) {
                    rootLayout.removeView(key_view);
                }
            }
            //关闭焦点，关闭键盘
            keyboardEditText.clearFocus();
            keyboardEditText.setFocusable(false);
            keyboardEditText.setFocusableInTouchMode(false);
            keyboardEditText.setVisibility(View.GONE);
        }

    }

    /**
     * Fills the bar's row with one text button per ShortKeyType in declaration order, followed by
     * a close icon. key_view must already be inflated.
     */
    private void initShortKeyButtons() {
        LinearLayout linearButtons = key_view.findViewById(R.id.linearButtons);
        HorizontalScrollView horizontalScrollView = key_view.findViewById(R.id.horizontalScrollView);
        // 遍历 ShortKeyType 枚举值
        for (ShortKeyType type : ShortKeyType.values()) {
            // 创建按钮
            TextView button = new TextView(this);
            // Size, background, padding and colour are set in code because the buttons are created
            // at runtime.
            button.setTextSize(16);
            button.setBackground(getDrawable(R.drawable.button_bg));
            button.setPadding(48, 12, 48, 12);
            button.setTextColor(getColor(R.color.title_main));

            // 设置按钮文本
            button.setText(type.displayName);

            // 设置按钮点击事件
            button.setOnClickListener(v -> {
                // 将字符串数组中的每个字符串转换为 KeyboardInfo 对象，然后将结果收集到列表中
                List<KeyboardInfo> keyboardInfoList = Arrays.stream(type.values)
                        .map(s -> {
                            // Each string in the type's values becomes one KeyboardInfo, sent
                            // together as a COMBINATION_HEALTH virtual event.
                            KeyboardInfo keyboardInfo = new KeyboardInfo();
                            keyboardInfo.setStr(s);
                            return keyboardInfo;
                        })
                        .collect(Collectors.toList());
                // 发送键盘事件到远程设备
                sendKeyboardEventSafe(KeyboardType.COMBINATION_HEALTH, KeyboardVirtual.VIRTUAL, keyboardInfoList);
            });

            // 设置按钮的布局参数
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            // Padding and margins here are raw pixels, not dp.
            buttonParams.setMargins(16, 0, 16, 0);

            // 添加按钮到 LinearLayout
            linearButtons.addView(button, buttonParams);
        }
        // 创建关闭按钮
        ImageView imageView = new ImageView(this);
        imageView.setImageResource(R.mipmap.icon_key_close); // 设置图片资源
        // The close icon removes only the bar; the soft keyboard and the keyboard field are left
        // as they are.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != key_view) {
                    rootLayout.removeView(key_view);
                }
            }
        });
        // 设置按钮的布局参数
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        buttonParams.setMargins(16, 0, 16, 0);
        linearButtons.addView(imageView, buttonParams);
    }


    /**
     * Confirms quitting. On confirm, the state becomes PAD_QUIT, the service is asked to stop, and
     * reqCode 131 is posted, which the confirm-disconnect handler turns into quit and finish.
     */
    private void showLibOut() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.lib_out);
        builder.setMessage(R.string.lib_out_desc);
        builder.setPositiveButton(R.string.determine, (dialog, which) -> {
            LogUtils.i(THIS_FILE, "Tomas: Quit confirm here!!!");
            DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PAD_QUIT);
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiRequestStop();
            });
            EventBus.getDefault().post(new LibPcConfirmDisconnetEvent(131, false, "btn confirm showLibOut"));
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            //点击取消操作，弹窗消失
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        miCustomDialog = builder.create();
        miCustomDialog.show();
    }

    /**
     * Closes the adjustments popup and asks for confirmation before sending the shutdown command
     * to the PC.
     */
    private void showPowerDialog() {
        if (adjustmentWindow != null) {
            adjustmentWindow.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.power);
        builder.setMessage(R.string.power_desc);
        builder.setPositiveButton(R.string.determine, (dialog, which) -> {
            dialog.dismiss();
            //远程关机
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiSendShutDownCmd();
            });
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            //点击取消操作，弹窗消失
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        miCustomDialog = builder.create();
        miCustomDialog.show();
    }

    /**
     * Closes the adjustments popup and asks for confirmation before sending the reboot command to
     * the PC.
     */
    private void showRotateDialog() {
        if (adjustmentWindow != null) {
            adjustmentWindow.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reStart);
        builder.setMessage(R.string.reStart_desc);
        builder.setPositiveButton(R.string.determine, (dialog, which) -> {
            dialog.dismiss();

            // 远程重启
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiSendRebootCmd();
            });

        });
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dialog.dismiss());
        miCustomDialog = builder.create();
        miCustomDialog.show();
    }


    /**
     * After the storage permission check, the current video frame is taken from the texture view
     * and saved to the gallery as a PNG named with the current time.
     */
    public void takePhoto() {

        LoginPresenter.getInstance().checkStoragePermission(MiIptvActivity.this, new MiOkGoHelper.CommonCallBack() {
            @Override
            public void onOk(Object o) {
                Bitmap bitmap = miTextureView.getBitmap();
                Calendar calendar = Calendar.getInstance();
                // The pattern uses underscores for the time separators, so the name contains no
                // colons.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy-HH_mm_ss");
                String timeInfo = sdf.format(calendar.getTime());
                BitmapUtils.saveBitmapToGalleryPng(MiIptvActivity.this, timeInfo, bitmap);
                // The success banner depends on a separate MANAGE_EXTERNAL_STORAGE request in
                // showTakePhone.
                showTakePhone();
            }

            @Override
            public void onError(Object error) {
                Logger.d("takePhoto deny");
            }
        });

    }

    /**
     * Opens the soft keyboard on the hidden keyboard field. In multi-window mode it first adds a
     * shortcut bar pinned near the top, because the bottom-anchored bar is not added there.
     */
    private void showKeyBroad() {
        if (isInMultiWindowMode()) {
            // A bar already on screen is found by its scroll view id, which prevents a second
            // multi-window bar.
            if (rootLayout.findViewById(R.id.horizontalScrollView) == null) {
                key_view = View.inflate(this, R.layout.shortcut_key_multi, null);
                // 在 key_view 初始化后调用
                initShortKeyButtons();
                key_view.setId(View.generateViewId());

                // 将视图添加到容器中
                rootLayout.addView(key_view);

                // 创建 ConstraintLayout 布局参数
                ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);

                // 设置布局参数到 key_view 上
                key_view.setLayoutParams(layoutParams);
                // 设置约束，将子视图放在顶部
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(rootLayout);
                // The multi-window bar is placed 100 px below the top of the layout.
                constraintSet.connect(key_view.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 100);
                // 将左侧约束设置为父容器的左侧
                constraintSet.connect(key_view.getId(), ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                // 应用约束
                constraintSet.applyTo(rootLayout);
                // 手动请求重新布局
                key_view.requestLayout();
            }
        }
        // The field must be visible and focusable before focus can be requested and the input
        // method shown.
        keyboardEditText.setVisibility(View.VISIBLE);
        keyboardEditText.setFocusable(true);
        keyboardEditText.setFocusableInTouchMode(true);
        keyboardEditText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // SHOW_FORCED toggles the keyboard on; if the input method reports it is active, it
        // toggles again with SHOW_IMPLICIT and HIDE_NOT_ALWAYS.
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        if (inputMethodManager.isActive()) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Shows the "screenshot saved" banner for 3 seconds when the permission is fully granted. A
     * permanent denial opens the system permission page.
     */
    private void showTakePhone() {
        XXPermissions.with(MiIptvActivity.this).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    llJp.setVisibility(View.VISIBLE);
                    tvJp.setText(R.string.screenshot_successfully_saved_to_system_album);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            tvJp.setText("");
                            llJp.setVisibility(View.GONE);
                        }
                    }, 3 * 1000);
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (never) {
                    ToastUtils.show(getString(R.string.please_go_to_settings_page_to_open_storage_privileges));
                    XXPermissions.startPermissionActivity(MiIptvActivity.this, permissions);
                } else {
                    ToastUtils.show(getString(R.string.failed_to_get_storage_permissions));
                }
            }
        });
    }

    /**
     * Answers a PC request to send a file. It refuses while busy, checks storage permission,
     * validates the request, then resumes a matching earlier download or creates a new file in
     * Downloads, replies with the start position and starts receiving.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibFileTransferRequestEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        // Busy is checked here and again after the permission callback, since a transfer may have
        // started while the permission prompt was open.
        if (FileTransferComponentRx.getInstance(fMng).isRunning()) {
            ServiceConnectionManager.getMyService(myService -> {
                myService.apiSendFileTransferResponse(false, 0, 0, "busy");
            });
            return;
        }
        LoginPresenter.getInstance().checkStoragePermission(MiIptvActivity.this, new MiOkGoHelper.CommonCallBack() {
            @Override
            public void onOk(Object o) {
                FileTransferInfo fNode;
                if (FileTransferComponentRx.getInstance(fMng).isRunning()) {
                    ServiceConnectionManager.getMyService(myService -> {
                        myService.apiSendFileTransferResponse(false, 0, 0, "busy");
                    });
                    return;
                }
                // The mode decides which form of positive reply is sent at the end.
                String mode = evt.req.mode;
                /*
                 * In this version, we support only one file for downloading, so
                 * we need to retrieve the FileTransferInfo here.
                 */
                List<FileTransferInfo> file_list = evt.req.list;
                // Only the first list entry is handled.
                boolean create_new = false;
                fNode = file_list.get(0);
                // The stored entry for the same index is looked up before validation; it decides
                // between resume and fresh start.
                FileTransferInfo fExisted = fMng.checkExistedReceivedFile(fNode.file_index);
                // A zero index or an empty md5 is rejected as invalidpara before anything is
                // written.
                if (fNode.file_index == 0 || fNode.file_md5.length() == 0) {
                    ServiceConnectionManager.getMyService(myService -> {
                        myService.apiSendFileTransferResponse(false, 0, 0, "invalidpara");
                    });
                    return;
                }
                // A stored entry with the same index and the same name is resumed. One with a
                // different name or no file is cancelled, and the transfer starts over as new.
                if (null != fExisted) {
                    // Same index, same name and an existing file: the download resumes into that
                    // file.
                    if (fExisted.name.equals(fNode.name) && fExisted.file != null) {
                        if (fExisted.file != null) {
                            fNode.file = fExisted.file;
                        }
                        /* Limit the last seq to be not bigger than file size */
                        if (fExisted.file.length() < (fExisted.last_seq * 4000)) {
                            // A stored position past the file end restarts from 0. Example: a
                            // 10,000-byte file with last_seq 3 gives 3 × 4000 = 12,000 > 10,000,
                            // so both positions reset.
                            fNode.setLastSeq(0);
                            fNode.setDynamicSeq(0);
                        } else {
                            // Otherwise both the last and the dynamic position continue from the
                            // stored value.
                            fNode.setLastSeq(fExisted.last_seq);
                            fNode.setDynamicSeq(fExisted.last_seq);
                        }
                        Logger.d("lib api receive: existed file: " + fExisted.toString());
                    } else {
                        // A mismatching stored entry is cancelled and the request treated as new.
                        fMng.cancelFileTransfer(fExisted);
                        fNode.setLastSeq(0);
                        fNode.setDynamicSeq(0);
                        Logger.d("lib api receive: got existed file with different md5 ??, exist file:" + fExisted.toString());
                        create_new = true;
                    }
                } else {
                    // No stored entry, so a new file is created.
                    create_new = true;
                }
                if (create_new) {
                    // Only the last path element is kept, so directory parts in the sent name are
                    // dropped. Example: a/b/x.txt becomes x.txt.
                    String fileName = fNode.name == null ? "" : new File(fNode.name).getName();
                    // An empty name, ".", or ".." is rejected as invalidpara, so the target is a
                    // named file inside Downloads.
                    if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
                        ServiceConnectionManager.getMyService(myService -> {
                            myService.apiSendFileTransferResponse(false, 0, 0, "invalidpara");
                        });
                        return;
                    }
                    fNode.setLastSeq(0);
                    fNode.setDynamicSeq(0);
                    // New files go into the public Downloads directory.
                    String scan_dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    fNode.file = new File(scan_dir + "/" + fileName);
                    // 同名文件已存在时，在文件名后追加序号
                    for (int i = 1; i < 256; ++i) {
                        // The name is re-split from the original every round, so suffixes do not
                        // pile up: report.pdf, then report(1).pdf, report(2).pdf and so on. If all
                        // 255 candidates exist, the last one, (255), is kept.
                        String pathFileMainName = fileName;
                        String pathFileExt = "";
                        if (!fNode.file.exists()) {
                            break;
                        } else {
                            // The greedy (.*) splits at the last dot. Example: report.v2.pdf gives
                            // report.v2 and .pdf. A name with no dot never matches, so README
                            // becomes README(1).
                            Pattern p = Pattern.compile("(.*)\\.([^\\.]*)$");
                            Matcher m = p.matcher(pathFileMainName);
                            while (m.find()) {
                                m.group();
                                pathFileMainName = m.group(1);
                                pathFileExt = "." + m.group(2);
                            }
                            fNode.file = new File(scan_dir + "/" + pathFileMainName + "(" + i + ")" + pathFileExt);
                        }
                    }
                    Logger.d("lib api receive: " + fNode.file.getAbsolutePath());
                    // Only new files are added to the manager; a resumed entry is already stored
                    // there.
                    fMng.addTransferFile(fNode);
                }
                // LOCA_OUT replies with the pad's local IP address as the access code, along with
                // index and start position. Other modes reply with index and start position only.
                if (mode.equals("LOCA_OUT")) {
                    String accessCode = WifiUtils.getLocalIpAddress(GlobalConfig.getInstance().getCtx());
                    ServiceConnectionManager.getMyService(myService -> {
                        myService.apiSendFileTransferResponse(true, accessCode, fNode.file_index, fNode.last_seq);
                    });
                } else {
                    ServiceConnectionManager.getMyService(myService -> {
                        myService.apiSendFileTransferResponse(true, fNode.file_index, fNode.last_seq, null);
                    });
                }
                // Receiving starts after the acceptance reply has been handed to the service.
                FileTransferComponentRx.getInstance(fMng).receiveFileProgres(evt.req);
            }

            @Override
            public void onError(Object error) {
                // A denied storage permission is answered with "rejected".
                ServiceConnectionManager.getMyService(myService -> {
                    myService.apiSendFileTransferResponse(false, 0, 0, "rejected");
                });
            }
        });
    }

    /**
     * For type 0 the accept/reject answer goes to BlockinkFunMessageQueue ("ACCEPT" or an empty
     * string with the flag). Every response is then passed to the transfer component.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibFileTransferResponseEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        if (evt.type == 0) {
            BlockinkFunMessageQueue.getInstance().sendMessage(evt.accepted ? "ACCEPT" : "", evt.accepted);
        }
        FileTransferComponentRx.getInstance(fMng).setFileTransferState(evt);
    }

    /**
     * Ends a receive. resultType 1 is a timeout and 2 is a cancel, each shown as a notice where a
     * non-empty reason replaces the default text. Any other value shows the "received" notice for
     * the file at evt.idx.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(FileTransferReceiveDoneEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.d(evt.toString());
        fileSenderContent.setVisibility(View.GONE);
        if (evt.resultType == 1) {
            String timeoutTip = getString(R.string.file_transfer_timeout);
            if (evt.reason != null && !evt.reason.isEmpty()) {
                timeoutTip = evt.reason;
            }
            showFileToast(timeoutTip);
        } else if (evt.resultType == 2) {
            String cancelTip = getString(R.string.cancel_transfertips);
            if (evt.reason != null && !evt.reason.isEmpty()) {
                cancelTip = evt.reason;
            }
            showFileToast(cancelTip);
        } else {
            // The absolute path of the received file is what the notice's tap uses to open the
            // picker there.
            showFileReceiverView(evt.req.list.get(evt.idx).file.getAbsolutePath());
        }
    }

    /**
     * After the account is deleted, the service is told to log out, the app leaves the running
     * state, all saved configuration is cleared and the activity finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DelAccountSuccessEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        ServiceConnectionManager.getMyService(myService -> {
            myService.apiSendLogout();
        });
        LoginPresenter.getInstance().quitAppFromRunningState(MiIptvActivity.this);
        GlobalConfig.getInstance().clearAll();
        finish();
    }

    /**
     * Sticky, so decode readiness reached before this activity registered still hides the overlay.
     * It sets the playing status and the AV_PLAYING state, then calls apiConnect(false).
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessage(LibDecodeReadyEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        connectionStateView.setVisibility(View.GONE);
        DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PLAYING.type);
        DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.AV_PLAYING);
        ServiceConnectionManager.getMyService(myService -> {
            myService.apiConnect(false);
        });

    }

    /**
     * A decode timeout asks the service for a new keyframe.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibDecodeTimeoutEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.d("lib api decode timeout, send Key frame request !!!");
        ServiceConnectionManager.getMyService(myService -> {
            myService.apiRequireKeyframe();
        });
    }

    /**
     * Logout stops the service, shows the logout dialog and clears the configuration; the activity
     * itself is not finished here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibLogoutEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        DeviceStateManager.getInstance().setState(DeviceStateManager.DSTATE.PAD_QUIT);
        ServiceConnectionManager.stopService(this);
        exitToast(R.string.login_out);
        GlobalConfig.getInstance().clearAll();
        Logger.d("lib api logout");
    }

    /**
     * Starts the recording UI once MANAGE_EXTERNAL_STORAGE is fully granted: reset the clock, show
     * the banner and icon, switch the button label, and start ticking.
     */
    private void startLp() {
        XXPermissions.with(MiIptvActivity.this).permission("android.permission.MANAGE_EXTERNAL_STORAGE").request(new OnPermissionCallback() {
            @Override
            public void onGranted(List<String> permissions, boolean all) {
                if (all) {
                    totalSeconds = 0;
                    llLuPing.setVisibility(View.VISIBLE);
                    ivLuPing.setVisibility(View.VISIBLE);
                    tvComputerCamera.setText(getString(R.string.computer_camera_stop));
                    // A hide still scheduled by an earlier stopLp is cancelled, so it does not
                    // hide the new banner.
                    handler.removeCallbacks(stopRunnable);
                    // post runs the first tick at once, showing 00:00:00, and each tick reposts
                    // itself after one second.
                    handler.post(runnable);
                    btnComputerCamera.setSelected(true);
                }
            }

            @Override
            public void onDenied(List<String> permissions, boolean never) {
                if (never) {
                    ToastUtils.show(getString(R.string.please_go_to_settings_page_to_open_storage_privileges));
                    XXPermissions.startPermissionActivity(MiIptvActivity.this, permissions);
                } else {
                    ToastUtils.show(getString(R.string.failed_to_get_storage_permissions));
                }
            }
        });
    }

    /**
     * Stops the clock and shows the stopped text. The icon hides at once and the banner after 2
     * seconds through stopRunnable.
     */
    private void stopLp() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        btnComputerCamera.setSelected(false);
        tvLp.setText(R.string.screen_stopped);
        ivLuPing.setVisibility(View.GONE);
        tvComputerCamera.setText(getString(R.string.computer_camera));
        handler.postDelayed(stopRunnable, 2000);
    }

    /**
     * When the service finishes a recording, the clock stops, the path is shown in a toast, and
     * the media scanner is asked to add the MP4 to the album.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibRecordDoneEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.d("RC onMessage LibRecordDoneEvent");
        stopLp();
        Toast.makeText(this, evt.path, Toast.LENGTH_SHORT).show();
        LibUtils.refreshAlbumByMediaScannerConnectionMP4(this, evt.path);
    }

    // 格式化时间为 00:00:00 格式
    private String formatTime(int seconds) {
        // Hours are not wrapped at 24. Example: 3725 s formats as 01:02:05, and 360000 s as
        // 100:00:00.
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, secs);
    }

    /**
     * On the first server connection the video surface is looked up, its input listeners attached
     * and it is handed to the service, with the one-pixel nudge if the decoder is not ready. Later
     * events do nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibCoonSvrEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        if (isFirstLoad) {
            miTextureView = (TextureView) findViewById(R.id.mi_textureview);
            bindSurfaceViewEvent(miTextureView);
            Logger.d("LibCoonSvrEvent A");
            ServiceConnectionManager.getMyService(myService -> {
                Logger.d("LibCoonSvrEvent A setVideoWindow");
                myService.setVideoWindow(miTextureView, 1, 0);
                if (!myService.getDecoderReady()) {
                    resizeSurfaceViewToSmallSize();
                }
            });
            // Clearing the flag also lets the INIT stage redraw the status panel from then on.
            isFirstLoad = false;
        }
    }

    /**
     * 连线阶段变化时更新状态界面
     *
     * @param evt
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibStageChangedEvent evt) {
        // Maps each connection stage to a UI status and overlay panel. Arrow cases do not fall
        // through, and stages not listed leave the UI unchanged.
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        Logger.d("MS onMessage in , old state: " + evt.oldState + ", new_state: " + evt.newState + ", \n UI的状态显示 status = " + ConnectingStatusType.statusType(DeviceStateManager.getInstance().getUiStatus()).tip);
        switch (evt.newState) {
            case INIT -> {
                // A return to INIT after the first load shows the overlay again with the panel for
                // the stored status.
                if (!isFirstLoad) {
                    connectView();
                    connectionStateView.setVisibility(View.VISIBLE);
                }
            }
            // Connected to the server: a bound pad shows "PC offline" and an unbound pad shows "PC
            // not found".
            case SVR_CONNECTED -> {
                int statusInt = 0;
                if (DeviceStateManager.getInstance().isPcBinded()) {
                    statusInt = ConnectingStatusType.CONNECTED_PC_OFFLINE.type;
                    DeviceStateManager.getInstance().setUiStatus(statusInt);
                } else {
                    statusInt = ConnectingStatusType.CONNECTED_PAD.type;
                    DeviceStateManager.getInstance().setUiStatus(statusInt);
                }
                connectView();
                connectionStateView.setVisibility(View.VISIBLE);
            }
            // PC online: no power shows the unplugged panel. With power, only a disabled remote
            // control changes the panel, so a plugged-in PC with remote control enabled leaves the
            // current panel.
            case PC_ONLINE -> {
                if (DeviceStateManager.getInstance().isPcPowerPluging()) {
                    if (!DeviceStateManager.getInstance().isRemoteCtrlEnable()) {
                        DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PcDisableRDP.type);
                        connectView();
                        connectionStateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PcUnPlugged.type);
                    connectView();
                    connectionStateView.setVisibility(View.VISIBLE);
                }
            }
            // Both the try-connect and connecting stages show the connecting panel.
            case PC_TRYCONNECT -> {
                DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTING.type);
                connectView();
                connectionStateView.setVisibility(View.VISIBLE);
            }
            case PC_CONNECTING -> {
                DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTING.type);
                connectView();
                connectionStateView.setVisibility(View.VISIBLE);
            }
            // AV ready: the transfer component is obtained with fMng, the overlay stays visible,
            // and a stored shortcut is launched on the PC.
            case AV_READY -> {
                FileTransferComponentRx.getInstance(fMng);
                connectionStateView.setVisibility(View.VISIBLE);
                mShortcuts = ShortcutSingleton.getInstance().getShortcutParameter();
                if (mShortcuts != null) {
                    ServiceConnectionManager.getMyService(myService -> {
                        myService.apiSendLaunchShortCut(mShortcuts);
                    });
                }
            }
            // Playing: the overlay is hidden and the status stored as CONNECTED_PLAYING.
            case AV_PLAYING -> {
                connectionStateView.setVisibility(View.GONE);
                DeviceStateManager.getInstance().setUiStatus(ConnectingStatusType.CONNECTED_PLAYING.type);
            }
        }

        Logger.d("MS onMessage out, old state: " + evt.oldState + ", new_state: " + evt.newState + ", \n UI的状态显示 status = " + ConnectingStatusType.statusType(DeviceStateManager.getInstance().getUiStatus()).tip + " 状态隐藏：" + !(connectionStateView.getVisibility() == View.VISIBLE));
    }

    /**
     * Launches this activity with a status code. onStart writes it to DeviceStateManager before
     * the first panel is drawn.
     */
    public static void startMiIptvActivity(Activity activity, int status) {
        Intent intent = new Intent(activity, MiIptvActivity.class);
        Logger.d("MS startMiIptvActivity status " + status);
        intent.putExtra(CONNECTION_STATUS, status);
        activity.startActivity(intent);
    }

    /**
     * Request code for the document picker started by the file-received notice; it works out to
     * 4132.
     */
    private static final int PICK_FILE_REQUEST = 100 * 41 + 32;

    /**
     * Opens the document picked after a file was received with an app the user chooses.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        Logger.d("--------- MiptvActivity onActivityResult " + requestCode + " " + resultCode);
        super.onActivityResult(requestCode, resultCode, resultData);
        if (requestCode == PICK_FILE_REQUEST && resultCode == RESULT_OK && resultData != null) {
            Uri uri = resultData.getData();
            // The MIME type comes from FileUtils.getMIMEType on a File built from the URI's path.
            File file = new File(uri.getPath());
            // 创建Intent来打开文件
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            String extension = FileUtils.getMIMEType(file); // 获取MIME类型
            // The read grant lets the chosen app open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, extension);
            // 启动系统的程序选择对话框，让用户选择查看文件的程序
            startActivity(Intent.createChooser(intent, getString(R.string.select_program_to_open)));
        }
    }

    /**
     * After an authentication failure, the bound-device list is fetched. A device of type 0 with a
     * different unique id counts as a kick and triggers reqCode 31. Otherwise the service is
     * restarted and bound again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LibAuthFailedEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        // Cleared before the request, so the flag reflects only this response.
        hasBeenKick = false;
        // 收到鉴权错误时，查询本设备是否已被踢出
        MiApi.apiDeviceBinded_binded().execute(new JsonCallback<ResponseBean<List<DeviceBean>>>() {
            @Override
            public void onSuccess(Response<ResponseBean<List<DeviceBean>>> response) {
                List<DeviceBean> deviceBeanList = response.body().data;
                // Every such device in the list posts its own disconnect event.
                deviceBeanList.forEach(s -> {
                    String uniqueID = UniqueIDUtils.getUniqueID(MiIptvActivity.this);
                    Logger.d("LibAuthFailedEvent " + s.deviceName + " " + s.uniqid);
                    if (s.deviceType == 0 && !uniqueID.equals(s.uniqid)) {
                        hasBeenKick = true;
                        Logger.w("BIND %%%%%% device han been unbinded");
                        EventBus.getDefault().post(new LibPcConfirmDisconnetEvent(31, false, "auth failed event"));
                    }
                });
                // The restart runs only when the scan found no such device.
                if (!hasBeenKick) {
                    Logger.d("LibAuthFailedEvent reconnect");
                    ServiceConnectionManager.stopService(MiIptvActivity.this);
                    ServiceConnectionManager.bindService();
                }
            }
        });
    }

    /**
     * A failed HTTP connection is reported as the no-network event, which redraws the panel.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(OkGoConnectFailedEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        EventBus.getDefault().post(new NoNetWorkEvent());
    }

    /**
     * scrollView位置复位
     */
    private void initMiSureViewMargin() {
        // While the keyboard is up, the lifted margins are kept; otherwise margins and both
        // offsets go back to 0.
        if (!keyBordShowing) {
            setMiSurfaceViewMargin(0, 0);
            keyBordHeight = 0;
            gestureMoveY = 0;
        }
    }

    /**
     * Opens the mouse pad and collapses the side button panel so the two do not overlap.
     */
    private void showMouser() {
        draggableMouserView.setVisibility(View.VISIBLE);
        mouserTop.setVisibility(View.GONE);
        btnMouse.setSelected(true);
        tvMouser.setText(getString(R.string.close_mouse));
        //隐藏弹窗
        viewButtons.setVisibility(View.GONE);
        ivChevrons.setImageResource(R.drawable.ic_chevrons_left);
        btnAdjustments.setSelected(false);
    }

    /**
     * Closes the pad and its handle, clears the margins it caused, and flips the button back to
     * "open mouse".
     */
    private void hideMouser() {
        draggableMouserView.setVisibility(View.INVISIBLE);
        setMiSurfaceViewMargin(0, 0);
        mouserTop.setVisibility(View.GONE);
        btnMouse.setSelected(false);
        tvMouser.setText(getString(R.string.open_mouse));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Created on the first physical key press in virtual mode and reused afterwards.
     */
    HidKeyDialog physicalKeyboardTipsDialog;

    /**
     * Handles keys before the view hierarchy. Back still reaches the default handling, and
     * physical keyboard keys are sent to the PC. The method returns true in every path, so no key
     * reaches the views.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // super is called for back so onBackPressed's double-press check still runs; the method
        // then continues.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            super.dispatchKeyEvent(event);
        }
        // An exact comparison, so events whose source includes other flags along with
        // SOURCE_KEYBOARD do not match.
        if (event.getSource() == InputDevice.SOURCE_KEYBOARD) {
            // In virtual mode, a physical key shows a tip, switches GlobalConfig to physical mode
            // (0) and hides the soft keyboard. That keystroke is consumed without being sent.
            if (GlobalConfig.getInstance().getKeyBoardMode() == 1) {
                //弹dialog提示用户关掉虚拟键盘
                if (physicalKeyboardTipsDialog == null) {
                    // The dialog's title, message and empty confirm action are set once, on
                    // creation.
                    physicalKeyboardTipsDialog = new HidKeyDialog(this);
                    physicalKeyboardTipsDialog.setTitle(getString(R.string.keyboard_mode));
                    physicalKeyboardTipsDialog.setMessage(getString(R.string.virtual_keyboard_user));
                    physicalKeyboardTipsDialog.setSureOnclickListener(getString(R.string.determine), () -> {
                    });
                }
                // A tip already on screen is not shown twice.
                if (!physicalKeyboardTipsDialog.isShowing()) {
                    physicalKeyboardTipsDialog.show();
                }
                physicalKeyboardTipsDialog.hideCancelView();
                physicalKeyboardTipsDialog.hideSureView();
                physicalKeyboardTipsDialog.setCanceledOnTouchOutside(true);
                physicalKeyboardTips = false;
                // The keyboard button sets mode 1 again when tapped.
                GlobalConfig.getInstance().setKeyBoardMode(0);
                try {
                    keyboardEditText.setFocusable(false);
                    keyboardEditText.setFocusableInTouchMode(false);
                    keyboardEditText.clearFocus();
                    imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(keyboardEditText.getWindowToken(), 0);
                } catch (Exception e) {

                }
                return true;
            }
            // Press is sent with action 1 and release with action 0, each as a single key labelled
            // from its key code.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                List<KeyboardInfo> keyboardList = new ArrayList<>();
                KeyboardInfo keyboardInfo = new KeyboardInfo();
                keyboardInfo.setStr(KeyCharUtils.getKeyLabelForKeyCode(keyCode));
                keyboardInfo.setAction(1);
                keyboardList.add(keyboardInfo);
                sendKeyboardEventSafe(KeyboardType.SINGLE, KeyboardVirtual.PHYSICAL, keyboardList);
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                List<KeyboardInfo> keyboardList = new ArrayList<>();
                KeyboardInfo keyboardInfo = new KeyboardInfo();
                keyboardInfo.setStr(KeyCharUtils.getKeyLabelForKeyCode(keyCode));
                keyboardInfo.setAction(0);
                keyboardList.add(keyboardInfo);
                sendKeyboardEventSafe(KeyboardType.SINGLE, KeyboardVirtual.PHYSICAL, keyboardList);
            }
        }
        // Keys that are not from the keyboard source, back included, are also consumed here.
        return true;
    }

    /**
     * Requires a second back press within 2 seconds to leave the activity. The first press shows a
     * hint and arms the flag, and a delayed task clears it.
     */
    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.hit_it_again, Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    /**
     * Writes this activity's toString field dump to the log.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(DumpEvent evt) {
        Logger.d(toString());
    }

    /**
     * Restarts the service: stop, then bind again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(ReinitEvent evt) {
        Logger.d("EVENTBUS on " + evt.getClass().getSimpleName());
        ServiceConnectionManager.stopService(this);
        ServiceConnectionManager.bindService();
    }

    /**
     * Shows the log-upload result with the application context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(LogUploadedEvent evt) {
        Toast.makeText(GlobalConfig.getInstance().getCtx(), "Log上传成功," + evt.result, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the daily transfer limit dialog. It is posted by drag-and-drop when the quota is used
     * up or the drop is too large in total.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(FileTransferExceedEvent evt) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.file_sending_failed);
        builder.setMessage(R.string.maximum_transmission_reached_on_the_day_transmission_failed);

        builder.setNegativeButton(getString(R.string.okay), (dialog, which) -> {
            dialog.dismiss();
        });
        miCustomDialog = builder.create();
        miCustomDialog.show();
    }

    /**
     * Reports a transfer file that could not be opened, using the name from the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(FileTransferOpenFailEvent evt) {
        FileTransferInfo fInfo = evt.getFile();
        Toast.makeText(GlobalConfig.getInstance().getCtx(), "Failed to open transfer file: " + fInfo.name + ", try it again!", Toast.LENGTH_LONG).show();
    }

    //setContentView
    @Override
    protected int getLayoutId() {
        // Layout that BaseActivity inflates for this screen.
        return R.layout.activity_miactivity;
    }

    /**
     * Debug dump of the sizes, scale ratios, keyboard state, timers and flags, logged on
     * DumpEvent.
     */
    @Override
    public String toString() {
        return "MiIptvActivity{" +
                "org_screen_height=" + org_screen_height +
                ", org_screen_width=" + org_screen_width +
                ", surfaceWidth=" + surfaceWidth +
                ", surfaceHeight=" + surfaceHeight +
                ", videoWidth=" + videoWidth +
                ", videoHeight=" + videoHeight +
                ", sourceWidth=" + sourceWidth +
                ", sourceHeight=" + sourceHeight +
                ", status=" + DeviceStateManager.getInstance().getUiStatus() +
                ", mShortcuts=" + mShortcuts +
                ", gestureMoveY=" + gestureMoveY +
                ", keyBordShowing=" + keyBordShowing +
                ", keyBordHeight=" + keyBordHeight +
                ", screenHeightScale=" + screenHeightScale +
                ", screenWidthScale=" + screenWidthScale +
                ", sourceHeightScale=" + sourceHeightScale +
                ", sourceWidthScale=" + sourceWidthScale +
                ", pause_start_time=" + pause_start_time +
                ", rootViewVisibleHeight=" + rootViewVisibleHeight +
                ", navigationBarHeight=" + navigationBarHeight +
                ", totalSeconds=" + totalSeconds +
                ", isFirstLoad=" + isFirstLoad +
                ", hasBeenKick=" + hasBeenKick +
                '}';
    }
}
