package com.xiaomi.smarthome.shop.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows a toast from any thread: it is posted to handler (a main-thread handler).
 */
public class ToastUtil {

    /**
     * duration is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1). Nothing is shown without a
     * context or a message.
     */
    public static void show(final Context context, final CharSequence msg, final int duration, Handler handler) {
        if (context == null || TextUtils.isEmpty(msg)) {
            return;
        }
        Runnable show = () -> Toast.makeText(context, msg, duration).show();
        if (handler == null) {
            show.run();
        } else {
            handler.post(show);
        }
    }
}
