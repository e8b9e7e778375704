/*
 * Every callback in this listener has an empty body, so it can be passed as a default listener, or
 * subclassed so that only the events of interest are overridden.
 */
package com.xiaomi.smarthome.domain.process.message;

public class DefaultIOTLoggerRecord implements IOTLoggerRecordListener {

    @Override
    public void onStartGetToken(String auth) {

    }

    @Override
    public void onGetTokenFail(String errMsg) {

    }

    @Override
    public void onStartGetMIIOInfo() {

    }

    @Override
    public void onStartGetMIIOInfoResult(String ip, String deviceID) {

    }

    @Override
    public void onConfigRouterResult(String ssid, boolean success) {

    }

    @Override
    public void onNetworkStateChanged(boolean connect, String name) {

    }
}
