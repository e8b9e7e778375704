/*
 * Helpers that let an activity window draw under a translucent status bar and push title bars down
 * by the status-bar height. translucent sets the window flags and system-UI visibility, and it
 * adds the Integer.MIN_VALUE window flag bit. isTranslucentEnabled checks that same bit, so
 * setTitleBar(Activity) pads only after translucent or enableTranslucentStatus has run on that
 * window. setTitleBarPadding stores the padding it applied in a view tag, so repeated calls
 * replace it instead of stacking it. setNavigationBar handles the navigation bar separately,
 * driven by a small mode bitmask.
 */
package com.xiaomi.smarthome.miio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.smarthome.core.server.ReflectUtils;
import com.xiaomi.smarthome.library.DarkModeCompat;
import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.commonapi.SystemApi;
import com.xiaomi.smarthome.newui.utils.NumberUtils;
import com.xiaomi.smarthome.smarthome_utils.R;
import com.xiaomi.smarthome.utils.ViewUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class TitleBarUtil {

    /**
     * Modes are tested as a bitmask, where bit value 1 means overlay. PADDING (3) contains that
     * bit, so it overlays and also pads the content.
     */
    public static final byte NAVIGATIONBAR_NORMAL = 0;
    public static final byte NAVIGATIONBAR_OVERLAY = 1;
    public static final byte NAVIGATIONBAR_PADDING = 3;

    private static final String TAG = "TitleBarUtil";

    public static void setSystemBar(Window window) {
        if(window == null) {
            return;
        }
        // Order matters here: translucent replaces all system-UI visibility flags, so the
        // navigation-bar flags must be applied after it.
        enableTranslucentStatus(window);
        setNavigationBar(window, NAVIGATIONBAR_NORMAL);
    }

    public static void setNavigationBar(Window window, byte mode) {
        setNavigationBar(window, mode, null);
    }

    public static void setNavigationBar(Window window, byte mode, Integer color) {
        setNavigationBar(window, mode, false, color);
    }

    /**
     * Modes 1 and 3 let content extend under the navigation bar and use a transparent colour when
     * none is given. Mode 0 changes the bar only when isLight is true or a colour is passed.
     */
    public static void setNavigationBar(Window window, byte mode, boolean isLight, Integer color) {
        if(window == null) {
            return;
        }
        View decor = window.getDecorView();
        if((mode & NAVIGATIONBAR_OVERLAY) == NAVIGATIONBAR_OVERLAY) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
            // Checked by equality, so only mode 3 adds the bottom padding of the navigation-bar
            // height to the content view.
            if(mode == NAVIGATIONBAR_PADDING) {
                View view = window.findViewById(android.R.id.content);
                if(view != null) {
                    view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), ViewUtils
                            .getNavigationBarHeight(window.getContext()));

                }
            }
            if(color == null) color = Color.TRANSPARENT;
        }
        if(isLight) {
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        // A null colour leaves the bar colour as it is. The alpha-0 substitution applies when the
        // light-navigation flag is set or SystemApi.isMiui() is false; for example,
        // Color.TRANSPARENT becomes argb(1, 0, 0, 0).
        if(color != null) {
            if(((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                    == View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR || !SystemApi.isMiui())
                    && Color.alpha(color) == 0) {
                // a fully transparent colour is replaced by an almost transparent one
                color = Color.argb(1, Color.red(color), Color.green(color), Color.blue(color));
            }
            window.setNavigationBarColor(color);
        }
    }

    // 白色沉浸背景
    public static void enableWhiteTranslucentStatus(Window window) {
        if (window == null) {
            return;
        }
        translucent(window, false);
    }

    /**
     * Always uses the status-bar height, unlike setTitleBar(Activity), which pads only when
     * translucency is enabled.
     */
    public static void setTitleBarPadding(View view) {
        setTitleBarPadding(getTopPadding(), view);
    }

    /**
     * The tag R.id.title_bar_padding holds the padding applied last time. Example: paddingTop 70
     * with tag 60 and a new value of 72 gives 70 - 60 + 72 = 82, and a fixed height of 200 becomes
     * 212. Heights of zero or less are left alone, and left, right and bottom padding are set to
     * 0.
     */
    public static void setTitleBarPadding(int topPadding, View view) {
        if (view == null) {
            return;
        }

        int oldTopPadding = NumberUtils.valueOf(view.getTag(R.id.title_bar_padding), 0);
        view.setTag(R.id.title_bar_padding, topPadding);
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp.height > 0) {
            lp.height = lp.height - oldTopPadding + topPadding;
            view.setLayoutParams(lp);
        }

        view.setPadding(0, view.getPaddingTop() - oldTopPadding + topPadding, 0, 0);
    }

    /**
     * Returns without changes for one specific brand and model; isTranslucentEnabled reports false
     * for the same device. whiteBg adds the light-status-bar flag, and either branch overwrites
     * the earlier visibility flags.
     */
    public static void translucent(Window window, boolean whiteBg) {
        if (Build.BRAND.equalsIgnoreCase("htc") && Build.MODEL.contains("M8w")) {
            return;
        }
        try {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            if (whiteBg) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            } else {
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                );
            }
            // This is the bit that isTranslucentEnabled looks for.
            window.addFlags(Integer.MIN_VALUE);

            // With whiteBg on two specific brands, the fixed colour 0x1ffffff is used instead of
            // transparent.
            if (whiteBg && (Build.BRAND.equalsIgnoreCase("oppo") || Build.BRAND.equalsIgnoreCase("vivo"))) {
                window.setStatusBarColor(0x1ffffff);
            } else {
            	window.setStatusBarColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            // Failures are only logged, so the window may be left partly configured.
            Log.e(TAG, "translucent", e);
        }
    }

    private static boolean setFlymeStatusBarLightMode(Window window, boolean darkmode){

        if(window == null){
            return false;
        }

        boolean result = false;
        try{
            WindowManager.LayoutParams lp = window.getAttributes();

            Field darkFlag  = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            darkFlag.setAccessible(true);
            meizuFlags.setAccessible(true);
            int bit = darkFlag.getInt(null);
            int value = meizuFlags.getInt(lp);
            if(darkmode){
                value |= bit;
            } else {
                value &= ~bit;
            }
            meizuFlags.setInt(lp,value);
            window.setAttributes(lp);

            result = true;
        }catch (Exception e){

        }

        return result;

    }

    private static boolean setMIUIStatusBarLightMode(Window window, boolean darkmode){

        if(window == null){
            return false;
        }

        boolean result = false;
        Class clazz = window.getClass();
        try {
            Class layoutParamsCls = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int field_EXTRA_FLAG_STATUS_BAR_TRANSPARENT = layoutParamsCls.getField("EXTRA_FLAG_STATUS_BAR_TRANSPARENT").getInt(layoutParamsCls);
            int field_EXTRA_FLAG_STATUS_BAR_DARK_MODE = layoutParamsCls.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(layoutParamsCls);

            Method method = clazz.getMethod("setExtraFlags",int.class,int.class);

            if(darkmode){
                method.invoke(window,field_EXTRA_FLAG_STATUS_BAR_TRANSPARENT|field_EXTRA_FLAG_STATUS_BAR_DARK_MODE,field_EXTRA_FLAG_STATUS_BAR_TRANSPARENT|field_EXTRA_FLAG_STATUS_BAR_DARK_MODE);
            } else {
                method.invoke(window,field_EXTRA_FLAG_STATUS_BAR_TRANSPARENT,field_EXTRA_FLAG_STATUS_BAR_TRANSPARENT|field_EXTRA_FLAG_STATUS_BAR_DARK_MODE);
            }
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Reads the framework status_bar_height dimension by reflection. If that fails, it falls back
     * to 20 dp in pixels, for example 60 px at density 3.0. getTopPadding uses
     * ViewUtils.getStatusHeight, not this method.
     */
    public static int getStatusHeight(Context context) {
        int statusHeight = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = ReflectUtils.getInstance(clazz);
            Field field = clazz.getField("status_bar_height");
            int resId = Integer.parseInt(field.get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(statusHeight == -1) {
            statusHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        }
        return statusHeight;
    }

    public static void setTitleBar(Activity activity, View parent) {
        setTitleBar(activity, parent, getTopPaddingIfTransEnabled(activity));
    }

    /**
     * Looks for R.id.title_bar under parent first, then in the whole activity. If neither has it,
     * nothing happens.
     */
    public static void setTitleBar(Activity activity, View parent, int topPadding) {
        View titleBar = parent != null ? parent.findViewById(R.id.title_bar) : null;
        if (titleBar == null && activity != null) {
            titleBar = activity.findViewById(R.id.title_bar);
        }
        if (titleBar != null) {
            setTitleBarPadding(topPadding, titleBar);
        }
    }

    public static int getTopPadding() {
        return ViewUtils.getStatusHeight(MiJiaEnvironment.getAppContext());
    }

    /**
     * Null, the excluded device, a missing flag bit or any exception all give false.
     */
    public static boolean isTranslucentEnabled(Activity activity) {
        if (activity == null) {
            return false;
        }
        if (Build.BRAND.equalsIgnoreCase("htc") && Build.MODEL.contains("M8w")) {
            return false;
        }
        try {
            int flag = activity.getWindow().getAttributes().flags;
            if ((flag & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                return true;
            }
        } catch (Exception e) {
            // Do noting
        }
        return false;
    }

    public static int getTopPaddingIfTransEnabled(Activity activity) {
        return isTranslucentEnabled(activity) ? getTopPadding() : 0;
    }

    public static void enableTranslucentStatus(Activity activity) {
        TitleBarUtil.enableTranslucentStatus(activity.getWindow());
    }

    public static void enableTranslucentStatus(Window window) {
        if (window == null) {
            return;
        }
        // The status bar gets the light flag (whiteBg true) only when the context is not in dark
        // mode.
        translucent(window, !DarkModeCompat.isDarkMode(window.getContext()));
    }

    public static void enableWhiteTranslucentStatus(Activity activity) {
        if (activity == null) {
            return;
        }
        // Like the Window overload: null is ignored and translucent runs with whiteBg false.
        translucent(activity.getWindow(), false);
    }

    public static void setTitleBar(Activity activity, int topPadding) {
        setTitleBar(activity, null, topPadding);
    }

    public static void setTitleBar(Activity activity) {
        setTitleBar(activity, getTopPaddingIfTransEnabled(activity));
    }

    /**
     * Sends a broadcast with action "action_panels_operation" and an "operation" extra. Any
     * exception is logged rather than thrown.
     */
    public static void collapseStatusBar(Context context) {
        try {
            Intent closeDialog = new Intent("action_panels_operation");
            closeDialog.putExtra("operation", "reverse_quick_settings_panel");
            context.sendBroadcast(closeDialog);
        } catch (Exception e) {
            Log.e("TitleBarUtil", "fatal", e);
        }
    }

}
