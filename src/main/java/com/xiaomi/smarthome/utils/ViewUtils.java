/*
 * Static Android view helpers, grouped around a few tasks. Haptic methods first ask HapticCompat
 * for a MIUI effect and fall back to the platform View.performHapticFeedback only when that call
 * returns false. Teardown methods walk an activity's view tree to release bitmaps and WebViews and
 * reflectively clear the input method manager's view references. Geometry helpers read status and
 * navigation bar sizes from system resources, with the status bar height cached in a static field
 * after the first lookup. Other helpers build scale-and-move or fade animations, apply a setting
 * across a whole subtree, enlarge a view's touch area, and measure visible overlap or parent
 * chains.
 */
package com.xiaomi.smarthome.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.IBinder;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.core.view.NestedScrollingChild;

import com.xiaomi.smarthome.library.MiJiaEnvironment;
import com.xiaomi.smarthome.library.common.util.Reflector;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;
import com.xiaomi.smarthome.smarthome_utils.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;

import miuix.view.HapticCompat;
import miuix.view.HapticFeedbackConstants;

public class ViewUtils {
    /**
     * Returns false so the touch event is not consumed and normal click handling still runs;
     * action 0 plays a light tap and action 1 a normal tap, each with its own platform fallback.
     */
    public static final View.OnTouchListener CLICK_HAPTIC = (v, event) -> {
        if (event.getAction() == 0) {
            if (!HapticCompat.performHapticFeedback(v, HapticFeedbackConstants.MIUI_TAP_LIGHT)) {
                v.performHapticFeedback(3);
            }
        } else if (event.getAction() == 1 && !HapticCompat.performHapticFeedback(v, HapticFeedbackConstants.MIUI_TAP_NORMAL)) {
            v.performHapticFeedback(7);
        }
        return false;
    };
    /**
     * -1 means the height has not been resolved yet; once set, getStatusHeight returns it without
     * reading resources again.
     */
    private static int statusHeight = -1;

    public static void performHapticConfirm(View view) {
        if (view == null) {
            return;
        }
        if (!HapticCompat.performHapticFeedback(view, HapticFeedbackConstants.MIUI_TAP_NORMAL)) {
            view.performHapticFeedback(16);
        }
    }

    public static void performHapticTick(View view) {
        if (view == null) {
            return;
        }
        if (!HapticCompat.performHapticFeedback(view, HapticFeedbackConstants.MIUI_MESH_HEAVY)) {
            view.performHapticFeedback(4);
        }
    }

    public static boolean isHapticFeedbackEnabled(View view) {
        return view.isHapticFeedbackEnabled();
    }

    public static void performHapticPress(View view) {
        if (view == null) {
            return;
        }
        if (!HapticCompat.performHapticFeedback(view, HapticFeedbackConstants.MIUI_LONG_PRESS)) {
            view.performHapticFeedback(3);
        }
    }

    public static void performHapticClick(View view) {
        if (view == null) {
            return;
        }
        if (!HapticCompat.performHapticFeedback(view, HapticFeedbackConstants.MIUI_TAP_NORMAL)) {
            view.performHapticFeedback(6);
        }
    }

    public static void setHapticFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(CLICK_HAPTIC);
    }

    public static void clearHapticFeedback(View view) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(null);
    }

    /**
     * The fallback constant depends on the checked state; unlike most helpers here, a null button
     * is not guarded against.
     */
    public static void performHapticFeedback(CompoundButton button) {
        if (!HapticCompat.performHapticFeedback(button, HapticFeedbackConstants.MIUI_SWITCH)) {
            button.performHapticFeedback(button.isChecked() ? 3 : 7);
        }
    }

    /**
     * The same int is passed as the MIUI effect id and as the platform constant when the first
     * call returns false.
     */
    public static void performHapticFeedback(View view, int constantName) {
        if (!HapticCompat.performHapticFeedback(view, constantName)) {
            view.performHapticFeedback(constantName);
        }
    }

    /**
     * Starts from the content view, so the decor view's own children outside it are left alone;
     * any exception, such as from a null activity, is logged instead of thrown.
     */
    public static void clearAllActivityViews(Activity activity) {
        try {
            View decorView = activity.getWindow().getDecorView();
            clearViewResource(decorView.findViewById(android.R.id.content));
        } catch (Exception e) {
            MiJiaLog.writeLogOnAll(LogType.GENERAL, "", e.getMessage());
        }
    }

    // Drops the input method manager's references to views of this activity so it can be collected.
    public static void fixInputMethodManager(Activity activity) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
        if (imm == null) {
            return;
        }
        // These reflective calls go through Reflector's exception-safe path, so a missing method
        // does not stop the field clearing below.
        Reflector.invokeMethodExceptionSafe(imm, "windowDismissed", new Reflector.TypedObject(activity.getWindow().getDecorView().getWindowToken(), IBinder.class));
        Reflector.invokeMethodExceptionSafe(imm, "startGettingWindowFocus", new Reflector.TypedObject(null, View.class));
        // Each field is nulled only if it holds a View whose context is this activity; a View from
        // another context returns from the whole method, so later fields in the array are not
        // checked.
        for (String fieldName : new String[]{"mCurRootView", "mServedView", "mNextServedView"}) {
            try {
                Field field = imm.getClass().getDeclaredField(fieldName);
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                Object objGet = field.get(imm);
                if (objGet != null && (objGet instanceof View)) {
                    if (((View) objGet).getContext() != activity) {
                        return;
                    }
                    field.set(imm, null);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    /**
     * Recursive teardown: a ReactRootView subtree is skipped entirely, an ImageView only loses its
     * bitmap, a WebView is stopped, detached and destroyed, and any other ViewGroup is cleared
     * children first and then emptied.
     */
    private static void clearViewResource(View view) {
        if (view == null || view.getClass().getName().equals("com.facebook.react.ReactRootView")) {
            return;
        }
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(null);
            return;
        }
        if (view instanceof WebView) {
            WebView wv = (WebView) view;
            wv.setTag(null);
            wv.stopLoading();
            wv.clearHistory();
            try {
                wv.removeAllViews();
            } catch (Exception e) {
            }
            wv.clearView();
            // The WebView is detached before destroy; a parent that is null or not a ViewGroup
            // throws here and is ignored.
            try {
                ((ViewGroup) wv.getParent()).removeView(wv);
            } catch (Exception e2) {
            }
            wv.destroy();
        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            // Children are visited from last to first before removeAllViews runs.
            for (int i = childCount - 1; i >= 0; i--) {
                clearViewResource(viewGroup.getChildAt(i));
            }
            try {
                viewGroup.removeAllViews();
            } catch (Exception e3) {
            }
        }
    }

    /**
     * Uses screen coordinates and the current size; a view at (100, 200) measuring 50 by 40 gives
     * (100, 200, 150, 240).
     */
    public static RectF getLocationOnScreen(View view) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        return new RectF(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
    }

    /**
     * Tries three sources in turn: the framework dimen looked up by name, then the internal R
     * dimen class via reflection, then this module's title_bar_top_padding. The first value found
     * is cached for all later calls, whatever context they pass.
     */
    public static int getStatusHeight(Context context) {
        if (statusHeight == -1) {
            try {
                Resources res = context.getResources();
                int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
                if (resourceId != 0) {
                    statusHeight = res.getDimensionPixelSize(resourceId);
                }
            } catch (Exception e) {
            }
            if (statusHeight == -1) {
                try {
                    Class<?> c = Class.forName("com.android.internal.R$dimen");
                    Object obj = c.newInstance();
                    Field field = c.getField("status_bar_height");
                    // The reflected field value is turned into a string and parsed back into the
                    // int resource id.
                    statusHeight = context.getResources().getDimensionPixelSize(Integer.parseInt(field.get(obj).toString()));
                } catch (Exception e2) {
                }
            }
            if (statusHeight == -1) {
                statusHeight = context.getResources().getDimensionPixelSize(R.dimen.title_bar_top_padding);
            }
            return statusHeight;
        }
        return statusHeight;
    }

    /**
     * Depth-first search that appends to the caller's collection and does not look inside a
     * NestedScrollingChild once found, so scrolling children nested within it are not collected.
     */
    public static void findScrollView(ViewGroup viewGroup, Collection<NestedScrollingChild> nestedScrollingChildrenList) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View view = viewGroup.getChildAt(i);
            if (view instanceof NestedScrollingChild) {
                nestedScrollingChildrenList.add((NestedScrollingChild) view);
            } else if (view instanceof ViewGroup) {
                findScrollView((ViewGroup) view, nestedScrollingChildrenList);
            }
        }
    }

    /**
     * Returns 0 whenever hasNavBar reports false.
     */
    public static int getNavigationBarHeight(Context context) {
        if (hasNavBar(context)) {
            Resources res = context.getResources();
            int resourceId = res.getIdentifier("navigation_bar_height", "dimen", "android");
            return res.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * The framework bool decides unless the override property is "1", which forces false, or "0",
     * which forces true; a null or other override keeps the bool. Without the bool resource, a nav
     * bar is assumed when there is no permanent menu key.
     */
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean hasNav = true;
        if (resourceId != 0) {
            boolean hasNav2 = res.getBoolean(resourceId);
            String sNavBarOverride = getNavBarOverride();
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if (!"0".equals(sNavBarOverride)) {
                hasNav = hasNav2;
            }
            return hasNav;
        }
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    // Reads the "qemu.hw.mainkeys" system property, or null if it can't be read.
    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        try {
            Method method = Class.forName("android.os.SystemProperties").getDeclaredMethod("get", String.class);
            method.setAccessible(true);
            sNavBarOverride = (String) method.invoke(null, "qemu.hw.mainkeys");
        } catch (Throwable t) {
        }
        return sNavBarOverride;
    }

    /**
     * The start scale is the larger of the height and width ratios; with old 100x50 and new
     * 200x200 that is max(0.25, 0.5) = 0.5. The view grows from that scale about its centre while
     * moving from the old centre offset back to its own place over 300 ms.
     */
    public static void playEnterAnimation(View va, RectF oldPos, RectF newPos) {
        if (va != null && oldPos != null && newPos != null) {
            AnimationSet set = new AnimationSet(true);
            float scaleXY = Math.max(oldPos.height() / newPos.height(), oldPos.width() / newPos.width());
            set.addAnimation(new ScaleAnimation(scaleXY, 1.0f, scaleXY, 1.0f, 1, 0.5f, 1, 0.5f));
            set.addAnimation(new TranslateAnimation(0, oldPos.centerX() - newPos.centerX(), 0, 0.0f, 0, oldPos.centerY() - newPos.centerY(), 0, 0.0f));
            set.setDuration(300);
            set.setFillAfter(true);
            va.startAnimation(set);
        }
    }

    /**
     * The reverse of playEnterAnimation; the runnable is posted after 250 ms, before the 300 ms
     * animation ends. If the view or either rect is null, a non-null runnable runs at once.
     */
    public static void playExitAnimation(View viewToAnimated, RectF oldPos, RectF newPos, Runnable run) {
        if (viewToAnimated != null && oldPos != null && newPos != null) {
            AnimationSet set = new AnimationSet(true);
            float scaleXY = Math.max(oldPos.height() / newPos.height(), oldPos.width() / newPos.width());
            set.addAnimation(new ScaleAnimation(1.0f, scaleXY, 1.0f, scaleXY, 1, 0.5f, 1, 0.5f));
            set.addAnimation(new TranslateAnimation(0, 0.0f, 0, oldPos.centerX() - newPos.centerX(), 0, 0.0f, 0, oldPos.centerY() - newPos.centerY()));
            set.setDuration(300);
            set.setFillAfter(true);
            viewToAnimated.startAnimation(set);
            viewToAnimated.postDelayed(run, 250);
        } else if (run != null) {
            run.run();
        }
    }

    /**
     * Visibility is set before the fade starts so the view is drawn while its alpha rises.
     */
    public static void doAlphaAnimationToShow(View viewToAnimation) {
        viewToAnimation.setVisibility(0);
        AlphaAnimation aa = new AlphaAnimation(0.0f, 1.0f);
        aa.setDuration(300);
        aa.setFillAfter(true);
        viewToAnimation.startAnimation(aa);
    }

    /**
     * Visibility is set right after the fade is started, not when it finishes.
     */
    public static void doAlphaAnimationToHide(View viewToAnimation) {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
        aa.setDuration(300);
        aa.setFillAfter(true);
        viewToAnimation.startAnimation(aa);
        viewToAnimation.setVisibility(4);
    }

    /**
     * Screen width in pixels from the app context, minus a 30 dp margin, divided by the item width
     * plus spacing in dp, truncated. With 1080 px, density 3, item 80 and spacing 10: (1080 - 90)
     * / 270 = 3.67, giving 3.
     */
    public static int getGridViewColunms(Context context, int gridItemWidth, int gridItemHorSpacing) {
        Resources resource = MiJiaEnvironment.getAppContext().getResources();
        int i = resource.getDisplayMetrics().widthPixels;
        float f = context.getResources().getDisplayMetrics().density;
        return (int) ((((float) i) - (30.0f * f)) / (((float) (gridItemWidth + gridItemHorSpacing)) * f));
    }

    /**
     * Same formula with a 40 dp margin; with 1080 px, density 3, item 80 and spacing 10: (1080 -
     * 120) / 270 = 3.56, giving 3.
     */
    public static int getGridViewColunmsForSubCategoryList(Context context, int gridItemWidth, int gridItemHorSpacing) {
        Resources resource = MiJiaEnvironment.getAppContext().getResources();
        int i = resource.getDisplayMetrics().widthPixels;
        float f = context.getResources().getDisplayMetrics().density;
        return (int) ((((float) i) - (f * 40.0f)) / (((float) (gridItemWidth + gridItemHorSpacing)) * f));
    }

    public static void performHapticFlick(View view) {
        if (!HapticCompat.performHapticFeedback(view, HapticFeedbackConstants.MIUI_FLICK_LIGHT)) {
            view.performHapticFeedback(7);
        }
    }

    public static void performHapticScrollEdge(View view) {
        if (!HapticCompat.performHapticFeedback(view, HapticFeedbackConstants.MIUI_SCROLL_EDGE)) {
            view.performHapticFeedback(3);
        }
    }

    /**
     * Applies the flag to the view and, recursively, to every descendant.
     */
    public static void setEnabled(View view, boolean enabled) {
        if (view == null) {
            return;
        }
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            int i = 0;
            while (true) {
                ViewGroup viewGroup = (ViewGroup) view;
                if (i < viewGroup.getChildCount()) {
                    setEnabled(viewGroup.getChildAt(i), enabled);
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Applies the flag to the whole subtree in the same way as setEnabled.
     */
    public static void setAllowClickWhenDisabled(View v, boolean allow) {
        if (v == null) {
            return;
        }
        v.setAllowClickWhenDisabled(allow);
        if (v instanceof ViewGroup) {
            int i = 0;
            while (true) {
                ViewGroup viewGroup = (ViewGroup) v;
                if (i < viewGroup.getChildCount()) {
                    setAllowClickWhenDisabled(viewGroup.getChildAt(i), allow);
                    i++;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Posting to the parent's queue delays the measurement until after pending layout, so
     * getHitRect sees real bounds. With a hit rect of (10, 10, 50, 50) and 20 on each side the
     * touch area becomes (-10, -10, 70, 70). The parent keeps a single delegate, so this replaces
     * any it had; nothing happens if the view has no parent at call time.
     */
    public static void expandViewTouchDelegate(final View view, final int topPadding, final int bottomPadding, final int leftPadding, final int rightPadding) {
        if (view.getParent() != null) {
            ((View) view.getParent()).post(new Runnable() {
                @Override
                public void run() {
                    Rect bounds = new Rect();
                    view.getHitRect(bounds);
                    bounds.top -= topPadding;
                    bounds.bottom += bottomPadding;
                    bounds.left -= leftPadding;
                    bounds.right += rightPadding;
                    TouchDelegate touchDelegate = new TouchDelegate(bounds, view);
                    // The parent is checked again because the view may have been detached before
                    // the runnable ran.
                    if (View.class.isInstance(view.getParent())) {
                        ((View) view.getParent()).setTouchDelegate(touchDelegate);
                    }
                }
            });
        }
    }

    /**
     * Returns the overlap area in pixels of the two global visible rects; target (0, 0, 100, 100)
     * and parent (50, 50, 200, 200) overlap in (50, 50, 100, 100), giving 2500. intersect
     * overwrites changeViewRect with the overlap.
     */
    public static int getShowSize(View targetView, View parentView) {
        Rect targetViewRect = new Rect();
        Rect changeViewRect = new Rect();
        targetView.getGlobalVisibleRect(targetViewRect);
        parentView.getGlobalVisibleRect(changeViewRect);
        boolean isIntersect = changeViewRect.intersect(targetViewRect);
        if (isIntersect) {
            return changeViewRect.width() * changeViewRect.height();
        }
        return 0;
    }

    /**
     * Builds the chain from the topmost View ancestor down to the view itself by pushing each
     * parent to the front; the walk stops at the first parent that is not a View, and a null view
     * gives an empty list.
     */
    public static LinkedList<View> getAllParent(View view) {
        LinkedList<View> linkedList = new LinkedList<>();
        if (view == null) {
            return linkedList;
        }
        linkedList.addFirst(view);
        for (ViewParent viewParent = view.getParent(); viewParent instanceof View; viewParent = viewParent.getParent()) {
            linkedList.addFirst((View) viewParent);
        }
        return linkedList;
    }
}
