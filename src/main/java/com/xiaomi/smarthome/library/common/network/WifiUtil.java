package com.xiaomi.smarthome.library.common.network;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.xiaomi.smarthome.library.securecompact.WifiInfoBSSIDCompact;
import com.xiaomi.smarthome.library.securecompact.WifiInfoSSIDCompact;

/**
 * The Wi-Fi the phone is connected to, read through the rate-limited securecompact helpers.
 */
public class WifiUtil {

    private static final String UNKNOWN_SSID = "<unknown ssid>";

    /**
     * Name of the connected Wi-Fi without the quotes Android puts around it; "" when not connected
     * or not allowed to know.
     */
    public static String getSSID(Context context) {
        WifiInfo info = connectionInfo(context);
        if (info == null) {
            return "";
        }
        String ssid = WifiInfoSSIDCompact.getSSID(info);
        if (TextUtils.isEmpty(ssid) || UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * BSSID (access point MAC) of the connected Wi-Fi; "" when unknown.
     */
    public static String getBSSID(Context context) {
        WifiInfo info = connectionInfo(context);
        if (info == null) {
            return "";
        }
        String bssid = WifiInfoBSSIDCompact.getBSSID(info);
        return bssid == null ? "" : bssid;
    }

    private static WifiInfo connectionInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager == null ? null : manager.getConnectionInfo();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
