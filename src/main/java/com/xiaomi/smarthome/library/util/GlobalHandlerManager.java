/*
 * Hands out two lazily created handlers from one shared instance: one that posts to the main
 * looper and one that posts to a background HandlerThread. Both getters are synchronized on the
 * instance, so concurrent first calls still create only one handler of each kind and start only
 * one worker thread.
 */
package com.xiaomi.smarthome.library.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Two process-wide handlers: one on the main thread and one on a background worker thread
 * (started on first use).
 */
public class GlobalHandlerManager {

    private static final GlobalHandlerManager sInstance = new GlobalHandlerManager();

    private Handler mGlobalHandler;
    private Handler mGlobalWorkerHandler;

    public static GlobalHandlerManager getInstance() {
        return sInstance;
    }

    public synchronized Handler getGlobalHandler() {
        if (mGlobalHandler == null) {
            mGlobalHandler = new Handler(Looper.getMainLooper());
        }
        return mGlobalHandler;
    }

    public synchronized Handler getGlobalWorkerHandler() {
        if (mGlobalWorkerHandler == null) {
            // The thread has to be started first: getLooper returns a looper only for a live
            // thread, and it waits until that thread's looper is ready.
            HandlerThread thread = new HandlerThread("smarthome-global-worker");
            thread.start();
            mGlobalWorkerHandler = new Handler(thread.getLooper());
        }
        return mGlobalWorkerHandler;
    }
}
