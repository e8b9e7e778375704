/*
 * Ties a CancelHandle to an Android Lifecycle, so that every Cancelable registered with it is
 * cancelled when the owner reaches onDestroy.
 */
package com.xiaomi.smarthome.frame.cancel;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.xiaomi.smarthome.library.common.util.CommonUtil;

public class LifeCycleCancelHandle extends CancelHandle implements DefaultLifecycleObserver {

    public LifeCycleCancelHandle bind(Lifecycle lifecycle) {
        // Lifecycle observers are added on the main thread, so the state check and registration
        // run there; bind() may return before either has happened.
        CommonUtil.runMainThread(() -> {
            // already destroyed: cancel at once instead of observing
            if (Lifecycle.State.DESTROYED.isAtLeast(lifecycle.getCurrentState())) {
                LifeCycleCancelHandle.this.cancel();
            } else {
                lifecycle.addObserver(LifeCycleCancelHandle.this);
            }
        });
        return this;
    }

    @Override
    public void onDestroy(LifecycleOwner owner) {
        cancel();
    }
}
