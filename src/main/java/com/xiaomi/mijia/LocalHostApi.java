package com.xiaomi.mijia;

import com.smarthome.core.HostApi;
import com.smarthome.core.SmartCallBack;
import com.smarthome.core.network.SmartTokenInfo;
import com.xiaomi.remotecontrol.util.GLog;

/**
 * HostApi whose hooks log; a token refresh is refused at once.
 */
public class LocalHostApi implements HostApi {
    private static final  String TAG = "MiJia_LocalHostApi";

    @Override
    public void onUnAuthorized() {
        GLog.i(TAG, "onUnAuthorized");
    }

    /**
     * This host cannot refresh a token on request, so it answers with a failure at once (the SDK
     * then logs the session out instead of waiting forever).
     */
    @Override
    public void refreshServiceToken(String oldSid, String failedServiceToken,
                                    SmartCallBack<SmartTokenInfo> callback) {
        GLog.d(TAG, "refreshServiceToken start");
        callback.onFailure(-1, "refreshServiceToken not supported by host");
    }
}
