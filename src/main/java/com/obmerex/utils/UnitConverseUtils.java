package com.obmerex.utils;

import android.content.Context;
import android.content.res.Resources;

import com.xiaomi.remotecontrol.MiApp;

/**
 * Unit conversion with the display density of the app (system density before the app exists).
 */
public final class UnitConverseUtils {

    private UnitConverseUtils() {
    }

    /**
     * dp to whole pixels, rounded to nearest: dp2px(110) is 330 at density 3.
     */
    public static int dp2px(int dp) {
        Context context = MiApp.getAppContext();
        Resources res = context != null ? context.getResources() : Resources.getSystem();
        float density = res.getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
