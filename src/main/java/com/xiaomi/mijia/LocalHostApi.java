package com.xiaomi.mijia;

import com.smarthome.core.HostApi;
import com.smarthome.core.SmartCallBack;
import com.smarthome.core.network.SmartTokenInfo;
import com.xiaomi.remotecontrol.util.GLog;

/**
 * HostApi whose hooks only log and take no further action.
 */
public class LocalHostApi implements HostApi {
    private static final  String TAG = "MiJia_LocalHostApi";

    @Override
    public void onUnAuthorized() {
        GLog.i(TAG, "onUnAuthorized");
    }

    /**
     * Logs only. The callback is not called here.
     */
    @Override
    public void refreshServiceToken(String oldSid, String failedServiceToken,
                                    SmartCallBack<SmartTokenInfo> callback) {
        GLog.d(TAG, "refreshServiceToken start");
    }
}
