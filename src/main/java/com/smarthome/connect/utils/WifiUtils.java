/*
 * Finds the frequency of the joined Wi-Fi network by stripping the quotes from the connected SSID
 * and matching it against the latest scan results. A network is classed as 5 GHz when that
 * frequency is above 4900 MHz.
 */
package com.smarthome.connect.utils;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

public class WifiUtils {
    public static int currentWifiFrequency(Context context) {
        WifiManager wifimanager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String gateSsidStr = getConnectionInfo(wifimanager).getSSID();
        // Stays 0 when the SSID is empty or no scan result matches, so 0 means unknown.
        int frequency = 0;
        if (!TextUtils.isEmpty(gateSsidStr) && gateSsidStr.length() > 1) {
            // The connected SSID is reported wrapped in quotes
            String gateSsid = gateSsidStr.substring(1, gateSsidStr.length() - 1);
            // The first scan result with the same SSID wins, so a name broadcast on both bands
            // resolves by scan-list order.
            for (ScanResult result : wifimanager.getScanResults()) {
                if (result.SSID.equals(gateSsid)) {
                    frequency = result.frequency;
                    break;
                }
            }
        }
        return frequency;
    }

    public static String getCurrentSSID(String ssid) {
        if (TextUtils.isEmpty(ssid)) {
            return "";
        }
        // Drops the first and last characters, e.g. "\"Home\"" becomes "Home".
        return ssid.substring(1, ssid.length() - 1);
    }

    public static boolean isCurrentWifi5G(Context context) {
        // Frequencies are in MHz, so 2437 gives false and 5180 gives true; an unmatched network
        // (0) reads as not 5G.
        return currentWifiFrequency(context) > 4900;
    }

    public static WifiInfo getConnectionInfo(WifiManager manager) {
        if (manager != null) {
            return manager.getConnectionInfo();
        }
        return null;
    }
}
