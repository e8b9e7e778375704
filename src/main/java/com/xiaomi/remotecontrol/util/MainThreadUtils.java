package com.xiaomi.remotecontrol.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work to the main thread through one shared Handler, so a Runnable posted with
 * {@link #runOnUiThreadDelay(Runnable, long)} can later be cancelled with
 * {@link #removeCallbacks(Runnable)}.
 */
public final class MainThreadUtils {

    private static volatile Handler sHandler;

    private MainThreadUtils() {
    }

    private static Handler handler() {
        Looper main = Looper.getMainLooper();
        Handler h = sHandler;
        if (h == null || h.getLooper() != main) {
            synchronized (MainThreadUtils.class) {
                h = sHandler;
                if (h == null || h.getLooper() != main) {
                    h = new Handler(main);
                    sHandler = h;
                }
            }
        }
        return h;
    }

    /**
     * Runs r at once when already on the main thread, otherwise posts it.
     */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler().post(r);
        }
    }

    public static void runOnUiThreadDelay(Runnable r, long delayMs) {
        handler().postDelayed(r, delayMs);
    }

    public static void removeCallbacks(Runnable r) {
        handler().removeCallbacks(r);
    }
}
