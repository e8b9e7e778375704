/*
 * Turns touch, mouse, stylus and gesture input on a MainSurface into mouse events, HID reports and
 * zoom/scroll calls, all passed to a SendMouseListener. bindSurface installs one
 * TextureViewTouchListener as both the touch and the generic-motion listener. That listener feeds
 * each event first to a ScaleGestureDetector and a GestureDetector and falls back to
 * processMotionEvent. Button state lives in the manager's left, right and medium fields and is
 * copied into every MouseInfo. sendMouseEvent drops a move that is too close to the last one sent.
 * bindSurface must run before any input arrives.
 */
package com.xiaomi.remotecontrol.ui.surface;

import android.content.Context;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.melrino.mipad.data.type.MotionEventType;
import com.obmerex.utils.UnitConverseUtils;
import com.xiaomi.remotecontrol.ApplicationConfig;
import com.xiaomi.remotecontrol.MiApp;
import com.xiaomi.remotecontrol.hid.HIDStylus;
import com.xiaomi.remotecontrol.hid.HIDTouchPad;
import com.xiaomi.remotecontrol.hid.HIDTouchScreen;
import com.xiaomi.remotecontrol.hid.HidReport;
import com.xiaomi.remotecontrol.util.GLog;

import java.util.concurrent.atomic.AtomicBoolean;

public class MainSurfaceManager {

    private static final String TAG = "MainSurfaceManager";
    /**
     * Button states, using the TextureViewTouchListener DOWN (1) and UP (0) values, copied into
     * every MouseInfo; a state stays set for later moves until changed, so a long-press drag
     * carries left=DOWN on every move.
     */
    private int left = 0;
    private int right = 0;
    /**
     * Not changed anywhere in the shown code, so it stays 0.
     */
    private int medium = 0;
    /**
     * sendMouseEvent drops a same-type event only when both |dx| and |dy| are under this many
     * pixels.
     */
    private static final int MOVING_MINIMUM = 50;
    /**
     * Minimum milliseconds between wheel events; a call within this window is dropped, not queued.
     */
    private static final long WHEEL_INTERVAL = 20;
    /**
     * Two-finger or mouse scroll deltas smaller than this on both axes produce no wheel event.
     */
    private static final float MIN_SCROLL_VALID_VALUE = 5.0f;
    /**
     * Wheel delta multiplier; for example, the ±120 from ACTION_SCROLL is sent as ±240.
     */
    private static final float WHEEL_SCALE = 2.0f;
    private MainSurface mSurface;
    private SendMouseListener mListener;
    /**
     * Copy of the last MouseInfo actually forwarded, used as the baseline for the distance filter.
     */
    private MouseInfo mLastMouseInfo = null;
    private Context mContext;
    private long mLastWheelTime = 0;

    private final AtomicBoolean start = new AtomicBoolean(false);

    public MainSurfaceManager(Context context) {
        mContext = context;
    }

    /**
     * Uses one listener object for both callbacks so touch and generic-motion events share its
     * state (mMoveX/mMoveY, mPointCount, mScroll).
     */
    public void bindSurface(MainSurface contentSurface, DraggableMouserView draggableImage, SendMouseListener listener) {
        mSurface = contentSurface;
        TextureViewTouchListener surfaceTouchListener = new TextureViewTouchListener(mContext);
        mSurface.setOnGenericMotionListener(surfaceTouchListener);
        mSurface.setOnTouchListener(surfaceTouchListener);
        setDraggableListener(draggableImage);
        mListener = listener;
        start.set(true);
    }

    public MainSurface getSurface() {
        return mSurface;
    }

    /**
     * These getters delegate to the bound surface, so they need bindSurface first and fail with a
     * NullPointerException after release.
     */
    public double getSurfaceScaleX() {
        return mSurface.getFinalScaleX();
    }

    public double getSurfaceScaleY() {
        return mSurface.getFinalScaleY();
    }

    public double getSurfaceSourceWidth() {
        return mSurface.getSourceWidth();
    }

    public double getSurfaceSourceHeight() {
        return mSurface.getSourceHeight();
    }

    /**
     * Turns the dragged view's position into a margin for the surface, measured from a fixed
     * anchor of 180×240 dp.
     */
    private void setDraggableListener(DraggableMouserView draggableImage) {
        int trackViewX = UnitConverseUtils.dp2px(180);
        int trackViewY = UnitConverseUtils.dp2px(240);

        draggableImage.setOnDraggableListener((x, y, state) -> {
            int screenX = MiApp.mWindowWidth;
            int screenY = MiApp.mWindowHeight;

            GLog.d(TAG, "onCoordinateChange x=" + x + ", y=" + y + ", screenX=" + screenX + ", screenY=" + screenY);

            // Integer math: with screenX=1000, surface width 800 and trackViewX=400 px, offsetX =
            // (400 - 100) * 2 = 600; a drag to x=700 then gives marginX = (600 + 700 - 1000) * 2 =
            // 600.
            int offsetX = (trackViewX - (screenX - mSurface.getWidth()) / 2) * 2;
            int offsetY = (trackViewY - (screenY - mSurface.getHeight()) / 2) * 2;

            int marginX = (int) (offsetX + x - screenX) * 2;
            int marginY = (int) (offsetY - (screenY - y)) * 2;

            // A negative result clamps to 0, so dragging past the anchor never pulls the surface
            // beyond zero margin.
            if (marginX < 0) {
                marginX = 0;
            }
            if (marginY < 0) {
                marginY = 0;
            }
            mSurface.setMargin(marginX, marginY);
        }, this);
    }

    /**
     * Stores the button state before sending so that this MouseInfo and all later moves carry it.
     */
    public void sendLeftClick(int click, Float x, Float y, MotionEventType motionEventType) {
        left = click;
        sendMouse(x, y, motionEventType);
    }

    public void sendRightClick(int click, Float x, Float y, MotionEventType motionEventType) {
        right = click;
        sendMouse(x, y, motionEventType);
    }

    /**
     * Keeps only the dominant axis, and a tie keeps y; for example, (3, -8) becomes (0, -8), which
     * is sent as (0, -16).
     */
    public void sendWheel(float x, float y) {
        if (Math.abs(x) > Math.abs(y)) {
            y = 0;
        } else {
            x = 0;
        }
        long now = System.currentTimeMillis();
        if(now - mLastWheelTime >= WHEEL_INTERVAL){
            // 类型1为滚轮事件
            sendMouseEvent(new MouseInfo(1, left, right, medium, x * WHEEL_SCALE, y * WHEEL_SCALE));
            mLastWheelTime = now;
        }
    }

    /**
     * motionEventType is ignored; only the distances reach the listener.
     */
    public void singleFingerScroll(float distanceX, float distanceY, MotionEventType motionEventType) {
        mListener.singleFingerScroll(distanceX, distanceY);
    }

    /**
     * The listener's touchEvent gets every call unfiltered, but the MouseInfo still goes through
     * the distance filter. x and y are null for the right-click calls.
     */
    public void sendMouse(Float x, Float y, MotionEventType motionEventType) {
        MouseInfo mouseInfo;
        mouseInfo = new MouseInfo(0, left, right, medium, x, y);
        mListener.touchEvent(x, y, motionEventType);
        sendMouseEvent(mouseInfo);
    }

    /**
     * Wheel events (type 1) never match isSameType, so they always pass this filter. A null
     * coordinate skips the distance check, and a button change fails isSameType, so clicks always
     * pass. Example: last sent at (100,100); (130,140) is dropped and (160,100) is sent. The
     * baseline only moves when an event is sent.
     */
    private void sendMouseEvent(MouseInfo mouseInfo) {
        //与上次同类型且位移小于MOVING_MINIMUM的事件不再发送
        if (mLastMouseInfo != null && mLastMouseInfo.isSameType(mouseInfo)
                && mouseInfo.isXYEffective()
                && mLastMouseInfo.isXYEffective()
                && (Math.abs(mouseInfo.getX() - mLastMouseInfo.getX()) < MOVING_MINIMUM
                && (Math.abs(mouseInfo.getY() - mLastMouseInfo.getY()) < MOVING_MINIMUM))) {
            return;
        }

        if (null != mListener) {
            // Stores a copy so setter calls on the forwarded object cannot change the baseline.
            mLastMouseInfo = new MouseInfo(mouseInfo);
            mListener.sendMouse(mouseInfo);
        }
    }

    /**
     * Afterwards mSurface and mListener are null, so input needs a new bindSurface before it is
     * handled again.
     */
    public void release() {
        start.set(false);
        mContext = null;
        mListener = null;
        if (mSurface != null) {
            mSurface.getHolder().getSurface().release();
        }
        mSurface = null;
    }

    /**
     * The factor comes from ScaleListener and is kept within 1 to 1.8.
     */
    public void scale(Float factor) {
        mListener.onScale(factor);
    }

    public void scrollContent(float distanceX, float distanceY) {
        mListener.scrollContent(distanceX,distanceY);
    }

    public interface SendMouseListener {
        void sendMouse(MouseInfo mouseInfo);

        void touchEvent(Float x, Float y, MotionEventType motionEventType);

        void singleFingerScroll(float distanceX, float distanceY);

        void onScale(Float factor);

        void scrollContent(float distanceX, float distanceY);

        void sendHIDTouchPadReport(HIDTouchPad hidTouchPad);

        void sendHIDPenReport(HIDStylus hidStylus);

        void sendHIDTouchScreenReport(HIDTouchScreen hidTouchScreen);
    }

    /**
     * An inner (non-static) class, so it reads mListener and calls the manager's send methods
     * directly.
     */
    public class TextureViewTouchListener implements View.OnTouchListener, View.OnGenericMotionListener, GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener, GestureDetector.OnContextClickListener {
        private final ScaleGestureDetector mScaleGestureDetector;
        private final GestureDetector mGestureDetector;
        private final ScaleListener mScaleListener;
        /**
         * Coordinates of the last single tap, reused by onDoubleTapEvent so both clicks of a
         * double click land on the same point.
         */
        private float mClickX;
        private float mClickY;
        /**
         * Baseline for the 10-pixel move filter and for the two-pointer mouse pinch; reset on
         * ACTION_DOWN.
         */
        private float mMoveX = 0;
        private float mMoveY = 0;
        /**
         * Updated only when an event reaches processMotionEvent. onTouch runs the GestureDetector
         * first, so onScroll sees the count from an earlier event.
         */
        private int mPointCount;
        /**
         * Set by onLongPress; the next ACTION_UP releases the left button and clears it.
         */
        private boolean mLongPress;
        /**
         * Set once a two-finger or mouse scroll starts; blocks single-finger moves until
         * ACTION_UP.
         */
        private boolean mScroll;
        public static final int DOWN = 1;
        public static final int UP = 0;
        /**
         * Time the second finger landed, used to spot a quick two-finger tap.
         */
        private long mDoubleFingerTime;

        public TextureViewTouchListener(Context context) {
            mGestureDetector = new GestureDetector(context, this);
            mScaleListener = new ScaleListener();
            mScaleGestureDetector = new ScaleGestureDetector(context, mScaleListener);
            mGestureDetector.setOnDoubleTapListener(this);
            mGestureDetector.setContextClickListener(this);
        }

        /**
         * With the MiIOT flag set, stylus events go out as pen reports and touchscreen finger
         * events as touchscreen reports. The stylus check compares the unmasked getAction() to
         * exact values. If mListener is null, the event falls through to mouse emulation. The
         * method always returns true.
         */
        public boolean processMotionEvent(MotionEvent event) {
            if (ApplicationConfig.getInstance().isSupportMiIOT()) {
                final int fingerIndex = event.getActionIndex();
                if (event.getToolType(fingerIndex) == MotionEvent.TOOL_TYPE_STYLUS && (event.getAction() == MotionEvent.ACTION_HOVER_MOVE || event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP)) {
                    HIDStylus hidStylus = HidReport.buildPenReport(event, fingerIndex);
                    if (mListener != null) {
                        mListener.sendHIDPenReport(hidStylus);
                        return true;
                    }
                }

                // 发送触摸屏报告
                if (event.getToolType(fingerIndex) == MotionEvent.TOOL_TYPE_FINGER && event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                    HIDTouchScreen hidTouchScreen = HidReport.buildTouchScreenReport(event, fingerIndex);
                    if (mListener != null) {
                        mListener.sendHIDTouchScreenReport(hidTouchScreen);
                        return true;
                    }
                }
            }

            float x = event.getX();
            float y = event.getY();
            mPointCount = event.getPointerCount();
            switch (event.getActionMasked()) {
                //移动
                case MotionEvent.ACTION_MOVE:
                    // The single-pointer move path runs only while no scroll is active. Other
                    // cases only handle a two-pointer mouse-source pinch.
                    if (!mScroll && event.getPointerCount() == 1) {
                        // Single-finger moves within 10 of the baseline on both axes are ignored.
                        // The baseline only advances when a move is actually sent.
                        if (Math.abs(x - mMoveX) <= 10 && Math.abs(y - mMoveY) <= 10) {
                            break;
                        }
                        mMoveX = x;
                        mMoveY = y;
                        sendMouse(x, y, motionEventToMotionEventType(event));
                    } else {
                        if (this.mPointCount == 2 && event.isFromSource(InputDevice.SOURCE_MOUSE)) {
                            if (y > 0) {
                                // Equals 2y/mMoveY - 1; for example, with mMoveY=100, y=110 gives
                                // 1.2 and y=90 gives 0.8, and the shrink branch then turns 0.8
                                // into 1 - 0.2*3 = 0.4.
                                float scale = (2 * y - mMoveY) / mMoveY;
                                if (scale < 1) {
                                    scale = 1 - (1 - scale) * 3;
                                }
                                mScaleListener.doScale(scale);
                            }
                            // The baseline moves on every such event, so each scale is relative to
                            // the previous one.
                            mMoveX = x;
                            mMoveY = y;
                        }
                    }
                    break;
                //抬起
                case MotionEvent.ACTION_UP:
                    // UP always reaches here, because onTouch lets it through, so a long-press
                    // drag is always released.
                    if (mLongPress) {
                        sendLeftClick(UP, x, y, motionEventToMotionEventType(event));
                        mLongPress = false;
                    }
                    if (mScroll) {
                        mScroll = false;
                    }

                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A pointer count of 2 means the second finger just landed.
                    if (event.getPointerCount() == 2) {
                        mDoubleFingerTime = System.currentTimeMillis();
                    }
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // The count still includes the lifting finger, so 2 means a two-finger
                    // gesture. A lift within the tap timeout sends a right-button DOWN then UP
                    // without coordinates.
                    if (event.getPointerCount() == 2 && (System.currentTimeMillis() - mDoubleFingerTime) < ViewConfiguration.getTapTimeout()) {
                        //模拟点击右键
                        sendRightClick(DOWN, null, null, motionEventToMotionEventType(event));
                        sendRightClick(UP, null, null, motionEventToMotionEventType(event));
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    //事件开始，对mMoveX,mMoveY进行初始化
                    mMoveX = x;
                    mMoveY = y;
                    break;
                // Hover moves skip the 10-pixel filter; only sendMouseEvent's 50-pixel filter
                // applies.
                case MotionEvent.ACTION_HOVER_MOVE:
                    sendMouse(x, y, motionEventToMotionEventType(event));
                    break;
                case MotionEvent.ACTION_SCROLL:
                    // Only the sign of each axis is kept: a negative value maps to +120 and a
                    // positive one to -120. The magnitude is dropped, and sendWheel then doubles
                    // and throttles the result.
                    float verticalFactor = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                    float vScroll = 0;
                    if (verticalFactor < 0.0f) {
                        vScroll = 120.0f;
                    } else if (verticalFactor > 0.0f) {
                        vScroll = -120.0f;
                    }
                    float horizontalFactor = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                    float hScroll = 0;
                    if (horizontalFactor < 0.0f) {
                        hScroll = 120.0f;
                    } else if (horizontalFactor > 0.0f) {
                        hScroll = -120.0f;
                    }
                    sendWheel(hScroll, vScroll);
                default:
                    break;
            }
            return true;
        }

        @Override
        public boolean onGenericMotion(View v, MotionEvent event) {
            if (mGestureDetector.onGenericMotionEvent(event)) {
                return true;
            }

            return processMotionEvent(event);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();

            if (event.getPointerCount() >= 2) {
                mScaleGestureDetector.onTouchEvent(event);
            }

            if (mScaleGestureDetector.isInProgress()) {
                return true;
            }

            if (mGestureDetector.onTouchEvent(event) && action != MotionEvent.ACTION_UP) {
                return true;
            }

            return processMotionEvent(event);
        }


        @Override
        public boolean onDown(MotionEvent e) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // In MiIOT mode, touchscreen taps are left to the HID touchscreen path.
            if (ApplicationConfig.getInstance().isSupportMiIOT() && e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                return false;
            }

            mClickX = e.getX();
            mClickY = e.getY();
            sendLeftClick(DOWN, mClickX, mClickY, motionEventToMotionEventType(e));
            sendLeftClick(UP, mClickX, mClickY, motionEventToMotionEventType(e));

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // The GestureDetector may pass a null first event; the scroll is then ignored.
            if (e1 == null) {
                return false;
            }

            // A two-finger or mouse-source scroll becomes wheel input. The first such scroll from
            // the screen sends a move to the start point so the wheel applies there.
            if (mPointCount == 2 || e1.isFromSource(InputDevice.SOURCE_MOUSE)) {
                MotionEventType motionEventType = motionEventToMotionEventType(e1);
                if (!mScroll && motionEventType == MotionEventType.SCREEN) {
                    sendMouse(e1.getX(), e1.getY(), MotionEventType.SCREEN);
                }
                mScroll = true;
                if (distanceX >= MIN_SCROLL_VALID_VALUE || distanceX <= -MIN_SCROLL_VALID_VALUE || distanceY >= MIN_SCROLL_VALID_VALUE || distanceY <= -MIN_SCROLL_VALID_VALUE) {
                    sendWheel(distanceX, distanceY);
                }
                return true;
            }

            // A single-finger scroll goes to the listener both as a drag and as a content pan.
            // Returning false lets processMotionEvent also send the moves.
            if (mPointCount == 1) {
                singleFingerScroll(distanceX, distanceY, motionEventToMotionEventType(e1));
                scrollContent(distanceX, distanceY);
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (ApplicationConfig.getInstance().isSupportMiIOT() && e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                return;
            }
            // Presses the left button and keeps it down; processMotionEvent sends the UP on
            // ACTION_UP.
            sendLeftClick(DOWN, e.getX(), e.getY(), motionEventToMotionEventType(e));
            mLongPress = true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            if (ApplicationConfig.getInstance().isSupportMiIOT() && e.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) {
                return false;
            }

            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                sendLeftClick(DOWN, mClickX, mClickY, motionEventToMotionEventType(e));
            } else if (e.getAction() == MotionEvent.ACTION_UP) {
                sendLeftClick(UP, mClickX, mClickY, motionEventToMotionEventType(e));
            }

            return true;
        }

        @Override
        public boolean onContextClick(MotionEvent e) {
            // Needs exactly the secondary button; a state with another button also held does not
            // match.
            if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
                sendRightClick(DOWN, null, null, motionEventToMotionEventType(e));
                sendRightClick(UP, null, null, motionEventToMotionEventType(e));
                return true;
            }
            return false;
        }

        private MotionEventType motionEventToMotionEventType(MotionEvent event) {
            // Compares against a fixed source value: matching events count as
            // PHYSICAL_MOUSE_OR_TOUCHPAD, all others as SCREEN.
            return event.isFromSource(8194) ? MotionEventType.PHYSICAL_MOUSE_OR_TOUCHPAD : MotionEventType.SCREEN;
        }

        /**
         * Smooths raw pinch factors over a 4-slot ring buffer and multiplies them into a running
         * zoom clamped to [1, 1.8]. A change is forwarded only when it moves at least 0.05 from
         * the last value sent.
         */
        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            private static final int SMOOTHING_FACTOR = 4;
            private static final float MIN_SCALE_CHANGE_THRESHOLD = 0.05f;
            private static final float scaleMax = 1.8f;

            /**
             * Zero means an empty slot, so the first events are averaged over fewer samples.
             */
            private final float[] scaleFactorBuffer = new float[SMOOTHING_FACTOR];
            private int bufferIndex = 1;
            /**
             * Carries over between gestures; it is only pulled back to 1 when it drops below 1.
             */
            private float mAccumulatedScaleFactor = 1.0f;
            private float mLastScaledFactor = 1f;

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                doScale(detector.getScaleFactor());
                return true;
            }

            /**
             * Example, starting from a fresh buffer: 1.1 averages to 1.1, so the total becomes 1.1
             * and is sent. Then 1.02 averages with it to 1.06, so the total becomes 1.166, which
             * differs by 0.066 and is sent. A total below 1 is reset to 1 and sent each time
             * without the threshold check.
             */
            public void doScale(float detector) {
                GLog.d(TAG, "doScale*  scaleFactor = " + detector);

                // 将传入的 scaleFactor 存入缓冲区
                scaleFactorBuffer[bufferIndex] = detector;
                float smoothedScaleFactor = getSmoothedScaleFactor();
                bufferIndex = (bufferIndex + 1) % SMOOTHING_FACTOR;

                mAccumulatedScaleFactor *= smoothedScaleFactor;
                if (mAccumulatedScaleFactor > scaleMax) {
                    mAccumulatedScaleFactor = scaleMax;
                }
                GLog.d(TAG, "onScale*  mAccumulatedScaleFactor = " + mAccumulatedScaleFactor);
                if (mAccumulatedScaleFactor < 1) {
                    mAccumulatedScaleFactor = 1.0f;
                    scale(mAccumulatedScaleFactor);
                    return;
                }
                //过滤掉小幅缩放
                if (Math.abs(mAccumulatedScaleFactor - mLastScaledFactor) < MIN_SCALE_CHANGE_THRESHOLD) {
                    return;
                }
                mLastScaledFactor = mAccumulatedScaleFactor;
                scale(mAccumulatedScaleFactor);
            }

            /**
             * Averages the non-zero slots; if every slot is zero it returns 0, and the caller then
             * clamps the total to 1.
             */
            private float getSmoothedScaleFactor() {
                int nextIndex = (bufferIndex + 1) % SMOOTHING_FACTOR;
                float smoothedScaleFactor = 0;
                int effectiveBufferCount = 0;
                for (int i = 0; i < SMOOTHING_FACTOR; i++) {
                    float element = scaleFactorBuffer[(nextIndex + i) % SMOOTHING_FACTOR];
                    if (element != 0) {
                        smoothedScaleFactor += element;
                        effectiveBufferCount++;
                    }
                }
                if (effectiveBufferCount > 0) {
                    smoothedScaleFactor /= effectiveBufferCount;
                }
                return smoothedScaleFactor;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                GLog.d(TAG, "onScaleEnd==" + mAccumulatedScaleFactor);
                if (mAccumulatedScaleFactor < 1) {
                    mAccumulatedScaleFactor = 1.0f;
                    mLastScaledFactor = 1f;
                    scale(mAccumulatedScaleFactor);
                }
                super.onScaleEnd(detector);
            }
        }
    }
}
