/*
 * Turns touch-screen and mouse or touchpad MotionEvents into commands on a MouseManager: left and
 * right clicks, pointer moves, wheel steps and zoom. onTouch passes each event to a
 * ScaleGestureDetector, then a GestureDetector, and only calls processMotionEvent when neither
 * takes it; onGenericMotion skips the scale step. The gesture callbacks and processMotionEvent
 * share fields: onScroll sets scroll and ACTION_UP clears it, onLongPress opens a press that
 * ACTION_UP releases, and onSingleTapUp stores the point that onDoubleTapEvent reuses. Each
 * command is tagged PHYSICAL_MOUSE_OR_TOUCHPAD for mouse-source events and SCREEN otherwise.
 */
package com.obmerex.utils.touch;

import android.content.Context;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import com.melrino.mipad.data.type.MotionEventType;
import com.obmerex.utils.LogUtils;

/**
 * touch to mouse
 */
public class TouchToMouseListener
        implements
        View.OnTouchListener,
        View.OnGenericMotionListener,
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnContextClickListener {

    private static final String TAG = TouchToMouseListener.class.getSimpleName();
    /**
     * Button states passed to sendLeftClick and sendRightClick.
     */
    public static final int DOWN = 1;
    public static final int UP = 0;
    private final boolean consumeEvent = true;
    private final MouseManager mouseManager;
    private final GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    /**
     * Pointer count of the latest event that reached processMotionEvent; onScroll reads it, so it
     * can lag the event onScroll is handling.
     */
    private int mPointCount;
    /**
     * Time the second finger landed, used to spot a quick two-finger tap.
     */
    private long mDoubleFingerTime;
    private float clickX, clickY;
    /**
     * True from onLongPress's left press until the ACTION_UP that releases it.
     */
    private boolean mLongPress;
    /**
     * True while a two-finger or mouse scroll runs; blocks one-finger move forwarding and the
     * repeat of the start-point move.
     */
    private boolean scroll;
    /**
     * ACTION_DOWN point, the origin for the 10 px move threshold.
     */
    private float moveX = 0f;
    private float moveY = 0f;

    /**
     * One instance serves as plain, double-tap and context-click listener, so every callback
     * shares the fields above.
     */
    public TouchToMouseListener(Context context, MouseManager mouseManager) {
        this.mouseManager = mouseManager;
        this.mGestureDetector = new GestureDetector(context, this);
        this.mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.mGestureDetector.setOnDoubleTapListener(this);
        this.mGestureDetector.setContextClickListener(this);
    }

    /**
     * Handles the raw actions the detectors did not consume, and always returns true.
     */
    public boolean processMotionEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        mPointCount = event.getPointerCount();

        switch (event.getActionMasked()) {
            // ACTION_DOWN.
            case 0:
                moveX = x;
                moveY = y;
                break;
            // ACTION_MOVE; skipped during a scroll or when more than one finger is down.
            case 2:
                if (!scroll && event.getPointerCount() == 1) {
                    // A move is forwarded once X or Y is more than 10 px from the ACTION_DOWN
                    // point. moveX/moveY are not updated here, so after that every move is sent.
                    if (!(Math.abs(x - moveX) <= 10) || !(Math.abs(y - moveY) <= 10))
                        mouseManager.senMouse(x, y, motionEventToMotionEventType(event));
                }
                break;
            // ACTION_UP ends a long-press drag with a left release at the lift point, and clears
            // scroll so the next scroll again sends its start point.
            case 1:
                if (mLongPress) {
                    mouseManager.sendLeftClick(UP, x, y, motionEventToMotionEventType(event));
                    mLongPress = false;
                }
                if (scroll)
                    scroll = false;
                break;
            case 5: // 多指按下
                // The count includes the new pointer, so 2 means the second finger has just
                // landed.
                if (event.getPointerCount() == 2)
                    mDoubleFingerTime = System.currentTimeMillis();
                break;
            case 6: // 多指松开
                // Example: second finger down at 1000 ms, one finger lifts at 1060 ms; with a tap
                // timeout of 100 ms, 60 < 100, so a right click without coordinates is sent.
                if (event.getPointerCount() == 2 && (System.currentTimeMillis() - mDoubleFingerTime < ViewConfiguration.getTapTimeout())) {
                    mouseManager.sendRightClick(DOWN, null, null, motionEventToMotionEventType(event));
                    mouseManager.sendRightClick(UP, null, null, motionEventToMotionEventType(event));
                }
                break;
            // ACTION_HOVER_MOVE: a pointer move with no button held, forwarded unfiltered.
            case 7: // 鼠标移动
                mouseManager.senMouse(x, y, motionEventToMotionEventType(event));
                break;
            case MotionEvent.ACTION_SCROLL:
                // 读取垂直滚动和水平滚动的值
                float vScroll = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
                float hScroll = event.getAxisValue(MotionEvent.AXIS_HSCROLL);
                float mDist = 0;
                float mHDist = 0;


                // Only the sign counts, inverted to a fixed step: vScroll -0.5 gives 120, 2.0
                // gives -120, 0 gives 0; the same holds for the horizontal axis.
                if (vScroll < 0) {
                    mDist = 120;
                } else if (vScroll > 0) {
                    mDist = -120;
                }

                if (hScroll < 0) {
                    mHDist = 120;
                } else if (hScroll > 0) {
                    mHDist = -120;
                }
                mouseManager.sendWheel(mHDist, mDist, motionEventToMotionEventType(event));
                break;
        }
        return true;
    }

    @Override
    public boolean onGenericMotion(View v, MotionEvent event) {
        // No scale detection here, so pinch handling applies to touch events only.
        if (mGestureDetector.onGenericMotionEvent(event))
            return true;
        return processMotionEvent(event);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While a pinch is in progress the event goes nowhere else, so no clicks or scrolls fire
        // during zoom.
        this.mScaleGestureDetector.onTouchEvent(event);
        if (mScaleGestureDetector.isInProgress())
            return true;
        if (mGestureDetector.onTouchEvent(event))
            return true;
        return processMotionEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false lets a plain ACTION_DOWN fall through to processMotionEvent, which
        // records moveX/moveY.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Sends a full left click and keeps the point for a following double tap.
        clickX = e.getX();
        clickY = e.getY();
        mouseManager.sendLeftClick(DOWN, clickX, clickY, motionEventToMotionEventType(e));
        mouseManager.sendLeftClick(UP, clickX, clickY, motionEventToMotionEventType(e));

        return consumeEvent;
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
        // Gets the second tap's down, move and up; moves are ignored and both edges use the first
        // tap's point, so the second click lands where the first did.
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            mouseManager.sendLeftClick(DOWN, clickX, clickY, motionEventToMotionEventType(e));
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            mouseManager.sendLeftClick(UP, clickX, clickY, motionEventToMotionEventType(e));
        }
        return consumeEvent;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent currentEvent, float distanceX, float distanceY) {
        // Two fingers, or a mouse drag, scroll the wheel by the raw distances.
        if (mPointCount == 2 || downEvent.isFromSource(InputDevice.SOURCE_MOUSE)) {
            if (!scroll) {
                // On a screen, the first scroll step of a gesture moves the pointer to where the
                // gesture began so the wheel acts there.
                if (motionEventToMotionEventType(downEvent) == MotionEventType.SCREEN) {
                    mouseManager.senMouse(downEvent.getX(), downEvent.getY(), MotionEventType.SCREEN);
                }
            }
            scroll = true;
            mouseManager.sendWheel(distanceX, distanceY, motionEventToMotionEventType(downEvent));
            return true;
        } else if (mPointCount == 1) {
            mouseManager.singleFingerScroll(distanceX, distanceY, motionEventToMotionEventType(downEvent));
            mouseManager.scrollContent(distanceX, distanceY);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        // Presses without releasing so later moves drag; the release comes from ACTION_UP.
        mouseManager.sendLeftClick(DOWN, e.getX(), e.getY(), motionEventToMotionEventType(e));
        mLongPress = true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onContextClick(MotionEvent e) {
        // An exact match, so the secondary button held together with another button is not taken
        // as a right click.
        if (e.getButtonState() == MotionEvent.BUTTON_SECONDARY) {
            mouseManager.sendRightClick(DOWN, null, null, motionEventToMotionEventType(e));
            mouseManager.sendRightClick(UP, null, null, motionEventToMotionEventType(e));
            return true;
        }
        return false;
    }

    private MotionEventType motionEventToMotionEventType(MotionEvent motionEvent) {
        if (motionEvent.isFromSource(InputDevice.SOURCE_MOUSE))
            return MotionEventType.PHYSICAL_MOUSE_OR_TOUCHPAD;
        return MotionEventType.SCREEN;
    }


    /**
     * Smooths scale factors over a four-slot ring buffer, multiplies them into a zoom capped at
     * 1.8, and sends it only on a change of at least 0.05.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private static final float MIN_SCALE_CHANGE_THRESHOLD = 0.05f;
        private static final int SMOOTHING_FACTOR = 4;
        private float mAccumulatedScaleFactor = 1f;
        private float mLastScaledFactor = 1f;
        private float[] scaleFactorBuffer = new float[SMOOTHING_FACTOR];
        /**
         * Slots still at 0 are treated as empty and left out of the average.
         */
        private int bufferIndex = 1;
        private float scaleMax = 1.8f;
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();

            // Example: a first factor of 1.10 lands in slot 1, the other slots are 0, so the
            // average is 1.10; the zoom becomes 1.10, which differs from 1 by 0.10, so it is sent.
            scaleFactorBuffer[bufferIndex] = scaleFactor;
            int startIndex = (bufferIndex + 1) % SMOOTHING_FACTOR;
            float sum = 0.0f;

            int validCount = 0;
            for (int i = 0; i < SMOOTHING_FACTOR; i++) {
                int index = (startIndex + i) % SMOOTHING_FACTOR;
                float value = scaleFactorBuffer[index];
                if (value != 0.0f) {
                    sum += value;
                    validCount++;
                }
            }
            float averageScaleFactor = validCount > 0 ? sum / validCount : 0.0f;

            bufferIndex = (bufferIndex + 1) % SMOOTHING_FACTOR;

            // The buffer and the zoom persist between gestures; only onScaleEnd resets them, and
            // only when below 1.
            mAccumulatedScaleFactor *= averageScaleFactor;
            if (mAccumulatedScaleFactor > scaleMax)
                mAccumulatedScaleFactor = scaleMax;
            LogUtils.d("onScale==" + mAccumulatedScaleFactor);
            if (Math.abs(mAccumulatedScaleFactor - mLastScaledFactor) < MIN_SCALE_CHANGE_THRESHOLD)
                return true;

            mLastScaledFactor = mAccumulatedScaleFactor;
            mouseManager.scale(mAccumulatedScaleFactor);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            LogUtils.d("onScaleEnd==" + mAccumulatedScaleFactor);
            // Zoom-out is not kept: anything below 1 snaps back to 1 and is sent, while zoom-in up
            // to 1.8 stays.
            if (mAccumulatedScaleFactor < 1) {
                mAccumulatedScaleFactor = 1f;
                mLastScaledFactor = 1f;
                mouseManager.scale(mAccumulatedScaleFactor);
            }
            super.onScaleEnd(detector);
        }
    }
}
