/*
 * Reads display cutout insets from an Activity's root window insets so layouts can keep content
 * out of a notch, and gets the default display width. The top inset is cached in a static field
 * after the first nonzero reading, while the side inset is read on every call. Each method returns
 * 0 for a null argument, missing insets or any exception.
 */
package com.xiaomi.smarthome.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

public class ScreenUtils {

    private static final String TAG = "DisplayUtils";

    /**
     * Zero means not yet known, so a device whose real top inset is 0 queries the window again on
     * each call.
     */
    private static int sInsertTop;

    public static int getInsertTop(Activity activity) {
        if (activity == null) {
            return 0;
        }
        if (sInsertTop != 0) {
            return sInsertTop;
        }
        try {
            // getRootWindowInsets returns null before the view is attached to a window, which
            // leads to the 0 result.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    sInsertTop = displayCutout.getSafeInsetTop();
                    Log.i(TAG, "WindowInsets top is:" + sInsertTop);
                    return sInsertTop;
                } else {
                    Log.i(TAG, "DisplayCutout is null");
                }
            } else {
                Log.i(TAG, "windowInsets is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.toString());
        }
        return 0;
    }

    public static int getInsertLeft(Activity activity) {
        if (activity == null) {
            return 0;
        }
        try {
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                DisplayCutout displayCutout = windowInsets.getDisplayCutout();
                if (displayCutout != null) {
                    // Takes the larger of the left and right insets, giving one value that clears
                    // a cutout on either side, such as in landscape.
                    int sInsert = Math.max(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetRight());
                    Log.i(TAG, "WindowInsets top is:" + sInsertTop);
                    return sInsert;
                } else {
                    Log.i(TAG, "DisplayCutout is null");
                }
            } else {
                Log.i(TAG, "windowInsets is null");
            }
        } catch (Exception e) {
            Log.e(TAG, "error:" + e.toString());
        }
        return 0;
    }

    public static int getScreenWidth(Context context) {
        if (context == null) {
            return 0;
        }
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Width in pixels of the default display.
        return manager.getDefaultDisplay().getWidth();
    }
}
