package com.xiaomi.smarthome.library.commonapi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xiaomi.smarthome.library.common.util.StringUtil;
import com.xiaomi.smarthome.library.crypto.SHA1Util;
import com.xiaomi.smarthome.library.securecompact.SettingsSecureCompat;
import com.xiaomi.smarthome.library.securecompact.TelephonyManagerDeviceIdCompact;

/**
 * Facts about the phone and the app, as the user agent and other SDK parts report them. No method
 * returns null: an unknown value is "".
 */
public class SystemApi {

    private static final SystemApi sInstance = new SystemApi();

    public static SystemApi getInstance() {
        return sInstance;
    }

    /**
     * True on MIUI (the system property ro.miui.ui.version.name is set).
     */
    public static boolean isMiui() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object value = properties.getMethod("get", String.class).invoke(null, "ro.miui.ui.version.name");
            return value instanceof String && !((String) value).isEmpty();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The phone's IMEI where the system still hands it out (rate-limited and cached by
     * TelephonyManagerDeviceIdCompact); "" otherwise.
     */
    public String getImei(Context context) {
        if (context == null) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? "" : nonNull(TelephonyManagerDeviceIdCompact.getDeviceId(manager));
        } catch (RuntimeException e) {
            return "";
        }
    }

    public String getOsName() {
        return "Android";
    }

    public String getOsVersion() {
        return nonNull(Build.VERSION.RELEASE);
    }

    public String getOsIncremental() {
        return nonNull(Build.VERSION.INCREMENTAL);
    }

    public String getDeviceBrand() {
        return nonNull(Build.BRAND);
    }

    public String getDeviceModel() {
        return nonNull(Build.MODEL);
    }

    /**
     * versionName of the host app.
     */
    public String getAppVersion(Context context) {
        if (context == null) {
            return "";
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return nonNull(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A stable id of this phone derived from ANDROID_ID, never the id itself: its MD5, or its
     * SHA-256 for the Europe server.
     */
    public String getDeviceId(Context context, boolean isEurope) {
        String androidId;
        try {
            androidId = SettingsSecureCompat.getAndroidId();
        } catch (RuntimeException e) {
            androidId = null;
        }
        if (TextUtils.isEmpty(androidId)) {
            return "";
        }
        return isEurope ? SHA1Util.getSHA2Digest(androidId) : StringUtil.getMd5Digest(androidId);
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }
}
