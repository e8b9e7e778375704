package com.obmerex.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.xiaomi.remotecontrol.MiApp;

/**
 * Toasts that may be requested from any thread: they are shown on the main thread with the
 * application context (MiApp.getAppContext() unless a context is given). Empty texts are ignored.
 */
public final class ToastUtils {

    private ToastUtils() {
    }

    public static void show(String text) {
        show(MiApp.getAppContext(), text, Toast.LENGTH_SHORT);
    }

    public static void show(Context context, String text) {
        show(context, text, Toast.LENGTH_SHORT);
    }

    public static void showLong(String text) {
        show(MiApp.getAppContext(), text, Toast.LENGTH_LONG);
    }

    public static void showLong(int resId) {
        Context context = MiApp.getAppContext();
        if (context == null) {
            return;
        }
        show(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    private static void show(Context context, String text, int duration) {
        if (context == null || TextUtils.isEmpty(text)) {
            return;
        }
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Runnable r = () -> Toast.makeText(appContext, text, duration).show();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
