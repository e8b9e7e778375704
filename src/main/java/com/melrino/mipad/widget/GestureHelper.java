/*
 * Combines a GestureDetector with its own long-press timer and exposes both through a single
 * OnTouchListener from getOnTouchListener. Single and double taps come from the detector's
 * callbacks. A long press fires from a main-looper Handler 500 ms after a down unless the pointer
 * moves past the touch slop or the gesture ends first. The move listener gets the raw down, move
 * and up positions in view coordinates, and any listener left null is skipped.
 */
package com.melrino.mipad.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class GestureHelper {

    private final GestureDetector gestureDetector;
    private OnClickListener clickListener;
    private OnDoubleClickListener doubleClickListener;
    private OnLongPressListener longPressListener;

    private OnMoveListener moveListener;

    private final int touchSlop;
    private float downX;
    private float downY;

    /**
     * Bound to the main looper, so the long-press callback runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable lets removeCallbacks cancel every pending post of it, including a repeat
     * post from a second down.
     */
    private final Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            if (longPressListener != null) {
                longPressListener.onLongPress();
            }
        }
    };

    public GestureHelper(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {//单击确认
            if (clickListener != null) {
                clickListener.onClick();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (doubleClickListener != null) {
                doubleClickListener.onDoubleClick();
            }
            return true;
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    public void setOnDoubleClickListener(OnDoubleClickListener listener) {
        this.doubleClickListener = listener;
    }

    public void setOnLongPressListener(OnLongPressListener listener) {
        this.longPressListener = listener;
    }

    public void setOnMoveListener(OnMoveListener listener) {
        this.moveListener = listener;
    }

    public View.OnTouchListener getOnTouchListener() {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees every event first, so its tap and double-tap timing covers the
                // whole stream.
                gestureDetector.onTouchEvent(event);
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        handler.postDelayed(longPressRunnable, 500); // 500ms为长按时间阈值
                        if (moveListener!=null) moveListener.onPressDown(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Example: slop 24 px, down at (100, 100), move to (130, 100) gives 30 >
                        // 24 and cancels the long press; it is posted again only on the next down.
                        if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                            handler.removeCallbacks(longPressRunnable);
                        }
                        if (moveListener!=null) moveListener.onMove(event.getX(), event.getY());
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        handler.removeCallbacks(longPressRunnable);
                        if (moveListener!=null) moveListener.onPressUp();
                        break;
                }
                // Returning false leaves the event to the view's own handling; if that declines
                // ACTION_DOWN, the rest of the gesture, and so moves, ups and double taps, never
                // reach this listener.
                return false;
            }
        };
    }


    public interface OnClickListener {
        void onClick();
    }

    public interface OnDoubleClickListener {
        void onDoubleClick();
    }

    public interface OnLongPressListener {
        void onLongPress();
    }

    public interface OnMoveListener {
        void onMove(float x, float y);
        void onPressDown(float x, float y);
        void onPressUp();
    }
}
