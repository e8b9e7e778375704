/*
 * Turns gestures into MouseInfo entries on an unbounded queue, which a worker thread started by
 * the constructor drains and passes to the listener's sendMouse. Moves and clicks go through
 * senMouse, which also calls touchEvent on the caller's thread. Wheel entries go on the same
 * queue. Scale and scrolling skip the queue and go straight to the listener. The worker drops a
 * type-0 entry when the next type-0 entry lands within MOVING_MINIMUM pixels on both axes. The
 * button fields are shared state: each click updates them, and later entries carry them.
 */
package com.obmerex.utils.touch;

import android.util.Log;

import com.melrino.mipad.data.MouseInfo;
import com.melrino.mipad.data.type.MotionEventType;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MouseManagerImpl implements MouseManager, Runnable {
    private final static String TAG = "MouseManagerImpl";

    /**
     * 滑动的最小值，当小于这个值的时候，视为单击
     */
    private static final int MOVING_MINIMUM = 50;

    /**
     * Unbounded, so put does not block on a full queue; the caller threads produce entries and the
     * worker thread alone consumes them.
     */
    private final LinkedBlockingQueue<MouseInfo> mouseInfoCache = new LinkedBlockingQueue<>();

    public interface SendMouseListener {
        /**
         * 触屏回调
         *
         * @param x1 X轴坐标
         * @param y1 Y轴坐标
         */
        void touchEvent(Float x1, Float y1, MotionEventType type);

        /**
         * send mouse info
         *
         * @param mouseInfo mouse info
         */
        void sendMouse(MouseInfo mouseInfo);

        /**
         * 单指滚动
         */
        void singleFingerScroll(float mouseX, float mouseY);

        /**
         * 双指缩放
         *
         * @param scale 比例
         */
        void onScale(Float scale);

        /**
         * 内容滚动
         */
        void scrollContent(float mouseX, float mouseY);
    }

    /**
     * 监听
     */
    private final SendMouseListener sendMouseListener;

    private final Thread thread;

    /**
     * Sticky button state: a click stores its value here, and every later move or wheel entry
     * copies it until the next click of that button changes it.
     */
    private int left = 0;
    private int right = 0;
    private int medium = 0;

    /**
     * Stays true until release; both the outer and inner loops of run check it.
     */
    private final AtomicBoolean start = new AtomicBoolean(false);

    public MouseManagerImpl(SendMouseListener sendMouseListener) {
        this.sendMouseListener = sendMouseListener;
        // Set before the thread starts, so the first check in run sees true and the loop does not
        // exit at once.
        start.set(true);
        this.thread = new Thread(this);
        this.thread.start();
    }

    @Override
    public void sendLeftClick(int left, Float x, Float y, MotionEventType type) {
        this.left = left;
        this.senMouse(x, y, type);
    }

    @Override
    public void sendWheel(float mouseX, float mouseY, MotionEventType type) {
        // Keeps only the dominant axis, e.g. (3, -5) gives (0, -5); on a tie such as (4, 4) the x
        // value is zeroed.
        if (Math.abs(mouseX) > Math.abs(mouseY)) {
            mouseY = 0;
        } else {
            mouseX = 0;
        }

        try {
            // Type 1, so the worker's duplicate filter never drops a wheel entry. If put is
            // interrupted, the entry is lost and only logged.
            mouseInfoCache.put(new MouseInfo(1, left, right, medium, mouseX, mouseY));
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void singleFingerScroll(float mouseX, float mouseY, MotionEventType type) {
        sendMouseListener.singleFingerScroll(mouseX, mouseY);
    }

    @Override
    public void senMouse(Float x, Float y, MotionEventType type) {
        // Copies the current button fields at this moment, so a click setter must update them
        // before calling here.
        MouseInfo mouseInfo = new MouseInfo(0, left, right, medium, x, y);

        try {
            this.mouseInfoCache.put(mouseInfo);
            // Runs synchronously on the caller's thread, and only when the put succeeded, while
            // the queued copy reaches sendMouse later on the worker thread.
            sendMouseListener.touchEvent(x, y, type);
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void sendRightClick(int right, Float x, Float y, MotionEventType type) {
        this.right = right;
        this.senMouse(x, y, type);
    }

    @Override
    public void release() {
        // The worker notices within about one 20 ms poll; entries still queued at that point are
        // never delivered.
        this.start.set(false);
    }

    @Override
    public void scale(Float scale) {
        sendMouseListener.onScale(scale);
    }

    @Override
    public void scrollContent(float mouseX, float mouseY) {
        sendMouseListener.scrollContent(mouseX, mouseY);
    }

    @Override
    public void run() {
        while (start.get()) {
            try {
                // The timeout lets the loop recheck start about every 20 ms instead of blocking
                // forever on an empty queue.
                MouseInfo preMouseInfo = mouseInfoCache.poll(20, TimeUnit.MILLISECONDS);
                if (preMouseInfo != null) {
                    //1. 去掉类型为0时坐标的重复点击
                    while (true) {
                        // Each held entry is compared only with the one after it; it is sent once
                        // nothing else arrives for 20 ms.
                        MouseInfo curMouseInfo = mouseInfoCache.poll(20, TimeUnit.MILLISECONDS);
                        if (curMouseInfo == null) {
                            sendMouseListener.sendMouse(preMouseInfo);
                            break;
                        }
                        // Only two consecutive type-0 entries with the same button values can be
                        // merged. Any other pair sends the held entry unchanged.
                        if (preMouseInfo.getType() == 0
                                && curMouseInfo.getType() == 0
                                && preMouseInfo.getLeft() == curMouseInfo.getLeft()
                                && preMouseInfo.getRight() == curMouseInfo.getRight()
                                && preMouseInfo.getMedium() == preMouseInfo.getMedium()) {

                            boolean flag1 = (preMouseInfo.getX() != null && preMouseInfo.getY() != null);
                            boolean flag2 = (curMouseInfo.getX() != null && curMouseInfo.getY() != null);
                            // Entries with a null coordinate cannot be measured, so they are
                            // always sent.
                            if (flag1 && flag2) {
                                Float preX = preMouseInfo.getX();
                                Float curX = curMouseInfo.getX();

                                Float preY = preMouseInfo.getY();
                                Float curY = curMouseInfo.getY();
                                // 再进行位移比较，小于MOVING_MINIMUM像素认为是同一个位置点击
                                if (!(Math.abs(preX - curX) < MOVING_MINIMUM && Math.abs(preY - curY) < MOVING_MINIMUM)) {
                                    sendMouseListener.sendMouse(preMouseInfo);
                                }
                            } else {
                                sendMouseListener.sendMouse(preMouseInfo);
                            }
                        } else {
                            sendMouseListener.sendMouse(preMouseInfo);
                        }

                        // Leaving here also discards curMouseInfo, which was already polled but
                        // not yet sent.
                        if (!start.get()) {
                            break;
                        }
                        // The newer entry becomes the one held for the next comparison, whether or
                        // not the previous one was sent.
                        preMouseInfo = curMouseInfo;
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }
}
