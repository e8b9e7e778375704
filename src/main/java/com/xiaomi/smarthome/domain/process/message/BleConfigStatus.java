/*
 * Groups the NOTIFY status codes for a BLE combo configuration run with the LOG step indices 0–10.
 * Its static helpers time each step in one shared map. Calling addStepLog(0) resets all eleven
 * slots, each later step stores the current time, and step 10 in a debug or dev build logs the
 * time between chosen step pairs. Steps must be logged from 0 through 10 within one run for the
 * durations to come from that run.
 */
package com.xiaomi.smarthome.domain.process.message;

import android.content.Context;
import android.util.Log;

import com.xiaomi.smarthome.library.MiJiaEnvironment;

import java.util.HashMap;
import java.util.Map;

public interface BleConfigStatus {
    /**
     * Notification status codes; the numbers are not contiguous, with 0–6 and 8–12 here and 16–18
     * below.
     */
    public static final int NOTIFY_START = 0;
    public static final int NOTIFY_CONNECTING_ROUTER = 1;
    public static final int NOTIFY_ROUTER_CONNECTED = 2;
    public static final int NOTIFY_SERVER_CONNECTED = 3;
    public static final int NOTIFY_UNKNONW_ERROR = 4;
    public static final int NOTIFY_AUTHENTICATION_ERROR = 5;
    public static final int NOTIFY_PASSPORT_AUTH_SUCCESS = 6;//用户登录验证

    /**
     * These lack static final, but interface fields are implicitly public static final, so they
     * are constants; they index stepTimestamps.
     */
    public int LOG_NextStepClick = 0 ;
    public int LOG_FetchBindkeyStart = 1;
    public int LOG_FetchBindKeyEnd = 2 ;
    public int LOG_BLEConnectStart = 3 ;
    public int LOG_BLEConnectEnd = 4;
    public int LOG_BLEAUTH_START = 5 ;
    public int LOG_BLEAUTH_END = 6;
    public int LOG_SendWifiStart = 7 ;
    public int LOG_SendWifiEnd = 8;
    public int LOG_WifiNotifyConnected = 9;
    public int LOG_Connected = 10;

    /**
     * Combo BLE error statuses start at 8.
     */
    public static final int NOTIFY_COMBO_BLE_ERROR_FIND_ROUTER_FAIL = 8;
    public static final int NOTIFY_COMBO_BLE_ERROR_AUTH_FAIL = 9;
    /** 当前 wifi 路由器信号过弱*/
    public static final int NOTIFY_COMBO_BLE_ERROR_WEAK_WIFI = 10;
    /** 没有 DHCP 地址*/
    public static final int NOTIFY_COMBO_BLE_ERROR_DHCP_FAIL = 11;
    /** 没有网络*/
    public static final int NOTIFY_COMBO_BLE_ERROR_CONNECT_NETWORK_FAIL = 12;

    /**设备绑定错误*/
    public static final int NOTIFY_DEVICE_BIND_FAIL = 17;
    /**
     * Bind success is 16 and bind failure is 17, both declared just above.
     */
    public static final int NOTIFY_DEVICE_BIND_SUCCESS = 16;

    public static final int NOTIFY_COMBO_BLE_ERROR_WEAK_WIFI2 = 18;

    /**
     * One map shared by every caller, keyed by step index, holding epoch milliseconds; a plain
     * HashMap with no synchronization.
     */
    static Map<Integer, Long> stepTimestamps = new HashMap<>();

    /**
     * Passes a null context, so only the Log output is produced.
     */
    static void addStepLog(int step) {
        addStepLog(step, null);
    }

    static void addStepLog(int step, Context context) {
        // Starting a run wipes the earlier run's times, so durations never mix two runs.
        if (step == 0) {
            clearStepTimestamps();
        }
        // Overwrites any earlier time for the same step, so a repeated step keeps only its latest
        // timestamp.
        stepTimestamps.put(step, System.currentTimeMillis());
        Log.i("combo-step-tag", step + "");
        // Only the final step, and only in a debug or dev build, produces the report.
        if (step == 10 && MiJiaEnvironment.isDebugBuildOrDevChannel()) {
            StringBuilder builder = new StringBuilder();
            builder.append("分段时间");
            builder.append("binekey、ble连接、ble认证、从点击下一步到连接认证蓝牙成功、");
            builder.append("发送wifi数据、发完wifi到wifi连接、整体连接：");
            // Each figure is an end time minus a start time; for example, step 1 at 1000 ms and
            // step 2 at 1800 ms give a bind-key time of 800.
            builder.append((stepTimestamps.get(2) - stepTimestamps.get(1)) + " ");
            builder.append((stepTimestamps.get(4) - stepTimestamps.get(3)) + " ");
            builder.append((stepTimestamps.get(6) - stepTimestamps.get(5)) + " ");
            builder.append((stepTimestamps.get(6) - stepTimestamps.get(0)) + " ");
            builder.append((stepTimestamps.get(8) - stepTimestamps.get(7)) + " ");
            builder.append((stepTimestamps.get(9) - stepTimestamps.get(8)) + " ");
            builder.append((stepTimestamps.get(10) - stepTimestamps.get(0)) + " ");
            Log.i("combo-step-tag", builder.toString());
            // With a context, a labelled one-per-line text is built as well.
            if (context != null) {
                String text = "分段时间";
                builder = new StringBuilder();
                builder.append(text);
                builder.append("bindkey: " + (stepTimestamps.get(2) - stepTimestamps.get(1)) + "\n");
                builder.append("ble连接: " + (stepTimestamps.get(4) - stepTimestamps.get(3)) + "\n");
                builder.append("ble认证: " + (stepTimestamps.get(6) - stepTimestamps.get(5)) + "\n");
                builder.append("从点击下一步到连接认证蓝牙成功: " + (stepTimestamps.get(6) - stepTimestamps.get(0)) + "\n");
                builder.append("发送wifi数据: " + (stepTimestamps.get(8) - stepTimestamps.get(7)) + "\n");
                // A step 9 slot still at 0 since the reset is shown as NA instead of a difference.
                builder.append("发完wifi到wifi连接: " + (stepTimestamps.get(9) > 0 ? stepTimestamps.get(9) - stepTimestamps.get(8) : "NA") + "\n");
                builder.append("整体连接: " + (stepTimestamps.get(10) - stepTimestamps.get(0)) + "\n");
            }
        }
    }

    /**
     * Seeds every step from 0 to 10 with 0L, so reads in the report get 0 instead of null for
     * steps not yet logged.
     */
    static void clearStepTimestamps() {
        for (int i = 0; i <= 10; i++) {
            stepTimestamps.put(i, 0L);
        }
    }

}
