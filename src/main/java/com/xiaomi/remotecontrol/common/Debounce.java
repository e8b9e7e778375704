package com.xiaomi.remotecontrol.common;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Trailing-edge debounce on the main thread: each {@link #debounce(Runnable, long)} call drops the
 * task still waiting from the previous call and schedules the new one to run once the delay has
 * passed without another call. After {@link #destory()} nothing runs any more.
 */
public class Debounce {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Token of this instance's pending task, so cancelling never touches other posts.
     */
    private final Object mToken = new Object();
    private boolean mDestroyed;

    /**
     * May be called from any thread; the task itself always runs on the main thread.
     */
    public synchronized void debounce(Runnable task, long delayMs) {
        if (mDestroyed || task == null) {
            return;
        }
        mHandler.removeCallbacksAndMessages(mToken);
        mHandler.postAtTime(task, mToken, SystemClock.uptimeMillis() + Math.max(0, delayMs));
    }

    /**
     * Cancels the pending task and ignores later debounce calls. (Name kept as the callers spell
     * it.)
     */
    public synchronized void destory() {
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(mToken);
    }
}
