/* Stand-in for the maker's app-store update SDK (com.xiaomi.market.sdk, not served): answers "no update" with the installed version unless a test offers one, only the members this app calls. */
package com.xiaomi.market.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;

/**
 * Asks the store whether a newer version of this app exists. The stand-in store offers nothing
 * unless a test called offerUpdateForTest; an offer counts only if its versionCode is above the
 * installed one. The listener gets STATUS_UPDATE with the offer, or STATUS_NO_UPDATE with the
 * installed version (code, name, apk path and size), on the main thread.
 */
public final class XiaomiUpdateAgent {

    private static final String TAG = "XiaomiUpdateAgent";

    private static volatile boolean sUpdateAutoPopup = true;
    private static volatile XiaomiUpdateListener sUpdateListener;
    private static volatile UpdateResponse sOfferedForTest;

    private XiaomiUpdateAgent() {
    }

    /**
     * With auto popup on, the store SDK would show its own update dialog. The stand-in has none,
     * so the flag is only logged; the listener always decides.
     */
    public static void setUpdateAutoPopup(boolean autoPopup) {
        sUpdateAutoPopup = autoPopup;
    }

    public static void setUpdateListener(XiaomiUpdateListener listener) {
        sUpdateListener = listener;
    }

    /**
     * Checks for an update. Nothing goes over the network, so onlyWifi changes nothing.
     */
    public static void update(Context context, boolean onlyWifi) {
        final UpdateResponse installed = installedVersion(context);
        final UpdateResponse offer = sOfferedForTest;
        final int status;
        final UpdateResponse response;
        if (offer != null && offer.versionCode > installed.versionCode) {
            status = UpdateStatus.STATUS_UPDATE;
            response = offer;
        } else {
            status = UpdateStatus.STATUS_NO_UPDATE;
            response = installed;
        }
        Log.i(TAG, "update onlyWifi=" + onlyWifi + ", autoPopup=" + sUpdateAutoPopup
                + ", status=" + status + ", " + response);
        final XiaomiUpdateListener listener = sUpdateListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onUpdateReturned(status, response));
    }

    /**
     * Test-only: the version the stand-in store offers from now on; null withdraws the offer.
     * Nothing in the app calls this.
     */
    public static void offerUpdateForTest(UpdateResponse offer) {
        sOfferedForTest = offer;
    }

    @SuppressWarnings("deprecation")
    private static UpdateResponse installedVersion(Context context) {
        UpdateResponse response = new UpdateResponse();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            response.versionCode = info.versionCode;
            response.versionName = info.versionName;
            ApplicationInfo appInfo = info.applicationInfo;
            if (appInfo != null && appInfo.sourceDir != null) {
                response.path = appInfo.sourceDir;
                response.apkSize = new File(appInfo.sourceDir).length();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "own package not found: " + context.getPackageName());
        }
        return response;
    }
}
