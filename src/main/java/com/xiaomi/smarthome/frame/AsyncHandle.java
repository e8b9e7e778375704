/*
 * Wraps an in-flight operation in a weak reference so that callers can cancel it without keeping
 * it alive. cancel() dispatches on the held object's type: a Cancelable, a remote IServerHandle
 * (its RemoteException is ignored) or an OkHttp Call, and any other type is left alone.
 * ExecuteAsyncHandle defers the work until execute() runs and then adopts the returned handle's
 * reference. AsyncHandleWrap receives its handle later through wrap() and records that a cancel
 * was requested.
 */
package com.xiaomi.smarthome.frame;

import android.os.RemoteException;

import com.xiaomi.smarthome.core.server.IServerHandle;
import com.xiaomi.smarthome.frame.cancel.Cancelable;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

import okhttp3.Call;

public class AsyncHandle<H> {

    /**
     * Weak, so this handle never keeps the operation alive; subclasses start with a null referent
     * until they adopt another handle's reference.
     */
    protected WeakReference<H> mHandle;

    public AsyncHandle(H h) {
        mHandle = new WeakReference<>(h);
    }

    public void cancel() {
        if (mHandle == null) {
            return;
        }

        H h = mHandle.get();
        if (h == null) {
            return;
        }
        if (h instanceof Cancelable) {
            ((Cancelable) h).cancel();
        } else if (h instanceof IServerHandle) {
            try {
                ((IServerHandle) h).cancel();
            } catch (RemoteException e) {
            }
        } else if (h instanceof Call) {
            ((Call) h).cancel();
        }
    }

    public static class ExecuteAsyncHandle extends AsyncHandle {
        Callable<AsyncHandle> execute;

        public ExecuteAsyncHandle(Callable<AsyncHandle> execute) {
            super(null);
            this.execute = execute;
        }

        public void execute() throws Exception {
            if (execute == null) {
                return;
            }
            AsyncHandle handle = execute.call();
            // Cleared only after call() returns, so a second execute() returns early; if call()
            // throws, the task stays set and can be run again.
            execute = null;
            if (handle != null) {
                mHandle = handle.mHandle;
            }
        }

        @Override
        public void cancel() {
            // Clearing the task first makes a later execute() do nothing. If nothing has run yet,
            // super.cancel() finds no referent and returns.
            execute = null;
            super.cancel();
        }
    }


    public static class AsyncHandleWrap extends AsyncHandle {
        private boolean mCancel;

        public AsyncHandleWrap() {
            super(null);
        }

        public void wrap(AsyncHandle asyncHandle) {
            if (asyncHandle != null) {
                mHandle = asyncHandle.mHandle;
            }
        }

        public boolean isCancel() {
            return mCancel;
        }

        @Override
        public void cancel() {
            // The flag is set even when nothing has been wrapped yet, so isCancel() still reports
            // the request; wrap() itself does not check it.
            mCancel = true;
            super.cancel();
        }
    }


}
