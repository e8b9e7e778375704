package com.obmerex.utils.net;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Network address helpers.
 */
public final class WifiUtils {

    private WifiUtils() {
    }

    /**
     * The device's IPv4 address on the Wi-Fi network as dotted text, e.g. "192.168.1.23". When
     * Wi-Fi reports none, the first non-loopback IPv4 address of an interface that is up is used
     * (wlan* first). Returns "" when there is no address at all, never null.
     */
    public static String getLocalIpAddress(Context context) {
        if (context != null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                int ip = info == null ? 0 : info.getIpAddress();
                if (ip != 0) {
                    // The int holds the address in little-endian byte order.
                    return String.format(Locale.ROOT, "%d.%d.%d.%d",
                            ip & 0xFF, (ip >> 8) & 0xFF, (ip >> 16) & 0xFF, (ip >>> 24) & 0xFF);
                }
            }
        }
        String wlan = interfaceIpv4(true);
        if (!wlan.isEmpty()) {
            return wlan;
        }
        return interfaceIpv4(false);
    }

    private static String interfaceIpv4(boolean wlanOnly) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                if (wlanOnly && !nif.getName().startsWith("wlan")) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr instanceof Inet4Address && !addr.isLoopbackAddress()) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (SocketException | NullPointerException e) {
            // No interfaces to look at.
        }
        return "";
    }
}
