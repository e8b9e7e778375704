/*
 * Holds one scan request's type and timestamps, deciding staleness after 120 seconds and how many
 * scans each type needs.
 */
package com.xiaomi.smarthome.infrastruction.wifi.wifiscanservice;

public class ScanItemRecord {
    private static final int OUT_DATE_TIME = 120 * 1000;
    int type;
    long requestTime = -1;
    long scanStartTime = -1;
    public ScanItemRecord(int type) {
        this.type = type;
        this.requestTime = System.currentTimeMillis();
    }

    // 判断是否是过期的请求
    public boolean isOutDate(long curTime) {
       // Stale after 120000 ms from the request, or from scan start once that is set above zero;
       // requested at 0 and checked at 120001, this gives true.
       return  !(curTime - this.requestTime <= OUT_DATE_TIME && (scanStartTime <= 0 || curTime - this.scanStartTime <= OUT_DATE_TIME));
    }

    public int getMinCount() {
        int cnt = 1;
        if (type == WifiScanBusinessType.AUTO_SCAN_WIFI) {
            cnt = 2;
        } else if (type == WifiScanBusinessType.MANUAL_SCAN_WIFI) {
            cnt = 2;
        }
        return cnt;
    }
}
