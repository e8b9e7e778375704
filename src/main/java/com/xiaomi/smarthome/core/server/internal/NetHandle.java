package com.xiaomi.smarthome.core.server.internal;

import com.xiaomi.smarthome.frame.cancel.Cancelable;

import okhttp3.Call;

/**
 * Handle of one request sent by SmartHomeRc4Api. The request may go out more than once (a retry
 * after a 401), so the handle follows the call that is currently running. After cancel() the
 * running call is cancelled, no further call starts and the callback hears nothing more.
 */
public class NetHandle implements Cancelable {

    private Call mCall;
    private boolean mCanceled;

    /**
     * Makes call the running call. Returns false (and cancels the call) when the handle was
     * already cancelled.
     */
    public synchronized boolean attach(Call call) {
        if (mCanceled) {
            if (call != null) {
                call.cancel();
            }
            return false;
        }
        mCall = call;
        return true;
    }

    public synchronized boolean isCanceled() {
        return mCanceled;
    }

    @Override
    public void cancel() {
        Call call;
        synchronized (this) {
            mCanceled = true;
            call = mCall;
            mCall = null;
        }
        if (call != null) {
            call.cancel();
        }
    }
}
