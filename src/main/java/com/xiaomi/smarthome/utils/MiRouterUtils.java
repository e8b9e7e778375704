/*
 * Finds local Wi-Fi network details from the DHCP info of the active connection and uses them for
 * a UDP broadcast discovery. getWifiBroadcastAddressInner derives the subnet broadcast address,
 * and getWifiBroadcastAddress sends one short datagram there, then gathers every text reply
 * received during about five seconds. Methods return null or an empty list when the device is not
 * on Wi-Fi.
 */
package com.xiaomi.smarthome.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.text.format.Formatter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class MiRouterUtils {

    //获取wifi路由器的ip地址
    public static String getWifiGateWayIp(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // Only a Wi-Fi active network yields a value; mobile data or no connection gives null.
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            DhcpInfo dhcpInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
            if (dhcpInfo != null) {
                // DhcpInfo holds the address as an int with the first octet in the lowest byte,
                // which is the layout formatIpAddress expects.
                return Formatter.formatIpAddress(dhcpInfo.gateway);
            }
        }
        return null;
    }

    // Broadcast address of the current wifi network, or null if not on wifi
    public static InetAddress getWifiBroadcastAddressInner(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            DhcpInfo dhcpInfo = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getDhcpInfo();
            if (dhcpInfo != null) {
                int networkAddress = dhcpInfo.ipAddress & dhcpInfo.netmask;
                int broadcastAddress = (~dhcpInfo.netmask) | networkAddress;
                byte[] broadcastAddressBytes = new byte[4];
                for (int i = 0; i < 4; i++) {
                    // The lowest byte is taken first because DhcpInfo stores the first octet
                    // there, so bytes come out in network order.
                    broadcastAddressBytes[i] = (byte) ((broadcastAddress >> (i * 8)) & 0xFF);
                }
                try {
                    return InetAddress.getByAddress(broadcastAddressBytes);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public static ArrayList<String> getWifiBroadcastAddress(Context context) {
        ArrayList<String> result = new ArrayList<>();
        InetAddress broadcastAddress = getWifiBroadcastAddressInner(context);
        if (broadcastAddress == null) {
            return result;
        }

        String msg = "What?";
        DatagramSocket datagramSocket = null;
        try {
            // The payload is the UTF-8 bytes of msg, sent to port 988 (2504 - 1516) on the
            // broadcast address.
            DatagramPacket datagramPacket = new DatagramPacket(msg.getBytes("UTF-8"), msg.getBytes("UTF-8").length, broadcastAddress, 2504 - 1516);
            String result_receive = "nothing";
            datagramSocket = new DatagramSocket();
            // Each receive blocks at most five seconds and then throws SocketTimeoutException,
            // which is caught inside the loop so collecting can continue or end.
            datagramSocket.setSoTimeout(5 * 1000);
            DatagramPacket datagramPacket_receive;
            datagramSocket.send(datagramPacket);

            final long startTime = SystemClock.elapsedRealtime();
            // The buffer is reused for every reply and each string is built from only that
            // packet's length; replies longer than 1024 bytes are cut off.
            byte[] buf = new byte[1024];

            // collect every reply that arrives within five seconds
            do {
                try {
                    datagramPacket_receive = new DatagramPacket(buf, buf.length);
                    datagramSocket.receive(datagramPacket_receive);
                    result_receive = new String(buf, 0, datagramPacket_receive.getLength(), "UTF-8");
                    result.add(result_receive);
                } catch (IOException e) {
                } finally {
                    SystemClock.elapsedRealtime();
                }
            } while (SystemClock.elapsedRealtime() - startTime < 5 * 1000);
        } catch (Exception e) {
            // An error outside the receive loop, such as failing to create the socket or send,
            // returns an empty list rather than any replies already gathered.
            return new ArrayList<>();
        } finally {
            // Closes the socket on every path, including the early empty-list return.
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }

        return result;
    }
}
