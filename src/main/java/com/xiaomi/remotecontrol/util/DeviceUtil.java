/*
 * Device-level helpers: resolving a display name from system properties and settings, showing a
 * blocking exit dialog, tearing down the whole process, and checking for validated internet
 * access.
 */
package com.xiaomi.remotecontrol.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.melrino.mipad.R;
import com.melrino.mipad.widget.MiLogOutDialog;

import miuix.core.util.SystemProperties;

public class DeviceUtil {

    public static final String RO_MARKET_NAME = "ro.product.marketname";
    public static final String PERSIST_SYS_DEVICE_NAME = "persist.sys.device_name";

    /**
     * Precedence is persist.sys.device_name if set, then a non-empty market name, then the global
     * DEVICE_NAME setting. When the market name is empty, the settings lookup runs even if the
     * persisted name then wins.
     */
    public static String getDeviceName(Context context) {
        String marketName = SystemProperties.get(RO_MARKET_NAME, null);
        return SystemProperties.get(PERSIST_SYS_DEVICE_NAME,
                TextUtils.isEmpty(marketName) ? Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME)
                        : marketName);
    }

    /**
     * Shows a non-cancelable dialog rather than a toast. The close reason picks the message, and
     * an unknown or null reason falls back to the generic text.
     */
    public static void exitToast(Activity context, String closeReason) {
        String text;
        if ("reason_no_ctrl".equals(closeReason)) {
            // Fills the message's format placeholder with the value 30.
            text = String.format(context.getString(R.string.quit_out_no_ctrl), 30);
        } else if ("conflict_with_keyboard_and_mouse_sharing".equals(closeReason)) {
            text = context.getString(R.string.quit_out_conflict_km_sharing);
        } else {
            text = context.getString(R.string.quit_out);
        }
        MiLogOutDialog myDialog = new MiLogOutDialog(context, text);
        myDialog.setCancelable(false);
        myDialog.setCanceledOnTouchOutside(false);
        myDialog.show();
    }

    public static void quitAppFromRunningState(Activity activity) {
        // Returns at once. After 50 ms on the main thread, it finishes the activity and the
        // same-affinity activities beneath it, if one was given, then kills the process either
        // way.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (activity != null) {
                activity.finishAffinity();
            }
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, 50);
    }

    /**
     * True only for an active network that the system has validated. A missing service, no active
     * network or no capabilities all give false.
     */
    public static boolean hasInternetAccess(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities nc = cm.getNetworkCapabilities(network);
            if (nc != null) {
                return nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            }
        }
        return false;
    }

    private DeviceUtil() {

    }

}
