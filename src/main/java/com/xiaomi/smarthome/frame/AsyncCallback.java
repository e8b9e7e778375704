package com.xiaomi.smarthome.frame;

import android.os.Handler;
import android.os.Looper;

/**
 * Callback that is answered on the thread that created it: sendSuccessMessage and
 * sendFailureMessage post onSuccess / onFailure to the creator's Looper (the main Looper when the
 * creating thread has none). onSuccess and onFailure may also be called directly.
 */
public abstract class AsyncCallback<T, E> {

    private final Handler mHandler;

    public AsyncCallback() {
        Looper looper = Looper.myLooper();
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public abstract void onSuccess(T result);

    public abstract void onFailure(E error);

    public void sendSuccessMessage(final T result) {
        post(() -> onSuccess(result));
    }

    public void sendFailureMessage(final E error) {
        post(() -> onFailure(error));
    }

    private void post(Runnable runnable) {
        if (Looper.myLooper() == mHandler.getLooper()) {
            runnable.run();
        } else {
            mHandler.post(runnable);
        }
    }
}
