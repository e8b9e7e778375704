/*
 * Source-retained int codes for scan request types; ScanItemRecord gives automatic and manual a
 * minimum count of two, others one.
 */
package com.xiaomi.smarthome.infrastruction.wifi.wifiscanservice;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.SOURCE)
public @interface WifiScanBusinessType {
    int AUTO_SCAN_WIFI = 0x01;
    int MANUAL_SCAN_WIFI = 0x02;
    int OTHER_SCAN_TYPE = 0x03;
}
