/*
 * Callback contract for logging the steps of a process: token requests and their failure, info
 * lookups and their ip and device id result, router configuration outcome, and network state
 * changes.
 */
package com.xiaomi.smarthome.domain.process.message;

public interface IOTLoggerRecordListener {

    void onStartGetToken(String auth);

    void onGetTokenFail(String errMsg);

    void onStartGetMIIOInfo();

    void onStartGetMIIOInfoResult(String ip, String deviceID);

    void onConfigRouterResult(String ssid, boolean success);

    void onNetworkStateChanged(boolean connect, String name);

}
