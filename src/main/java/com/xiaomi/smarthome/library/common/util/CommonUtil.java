package com.xiaomi.smarthome.library.common.util;

import android.os.Handler;
import android.os.Looper;

import com.xiaomi.smarthome.library.util.GlobalHandlerManager;

public class CommonUtil {

    /**
     * Runs at once on the main thread, otherwise posts to it.
     */
    public static void runMainThread(Runnable runnable) {
        runOnThread(GlobalHandlerManager.getInstance().getGlobalHandler(), runnable);
    }

    /**
     * Runs at once when already on the handler's thread, otherwise posts to the handler.
     */
    public static void runOnThread(Handler handler, Runnable runnable) {
        if (runnable == null) {
            return;
        }
        if (handler == null || Looper.myLooper() == handler.getLooper()) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }
}
