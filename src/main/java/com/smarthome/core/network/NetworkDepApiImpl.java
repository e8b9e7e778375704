/*
 * Adapts the network library's dependency hooks to the host app reached through
 * SmartHomeSDK.INSTANCE. Only unauthorized handling and service-token refresh do any work, and
 * both look up the HostApi at call time and do nothing if none is set. Token refresh passes the
 * request to the host, then turns its SmartTokenInfo reply into a RefreshServiceTokenResult inside
 * a Bundle, or its failure into an Error, for the library's NetCallback. Every other hook returns
 * null or does nothing.
 */
package com.smarthome.core.network;

import android.os.Bundle;

import com.smarthome.core.HostApi;
import com.smarthome.core.SmartCallBack;
import com.smarthome.core.SmartHomeSDK;
import com.xiaomi.smarthome.core.entity.account.RefreshServiceTokenResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.network.NetworkDepApi;

public class NetworkDepApiImpl extends NetworkDepApi {
    public String HashedDeviceIdUtil() {
        return null;
    }

    public void log401Exp(String message) {
    }

    public void log401AfterRefreshToken(String message) {
    }

    public String getFcmToken() {
        return null;
    }

    public void postCatchedException(Throwable throwable) {
    }

    public void installCommonOnce() {
    }

    public String getPushId() {
        return null;
    }

    /**
     * Delegates to the host so it can react to a rejected login, and is silently skipped when
     * there is no host.
     */
    public void doUnAuthorized() {
        HostApi hostApi = SmartHomeSDK.INSTANCE.getHostApi();
        if (hostApi != null) {
            hostApi.onUnAuthorized();
        }
    }

    /**
     * Only sid and userId reach the host. With no host set, netCallback is never called, so the
     * caller receives no result at all.
     */
    public void refreshServiceToken(String sid, String userId, boolean isMiSystemAccount, String passToken, final NetCallback<Bundle, com.xiaomi.smarthome.core.entity.Error> netCallback) {
        HostApi hostApi = SmartHomeSDK.INSTANCE.getHostApi();
        if (hostApi != null) {
            hostApi.refreshServiceToken(sid, userId, new SmartCallBack<SmartTokenInfo>() {
                public void onSuccess(SmartTokenInfo smartTokenInfo) {
                    if (netCallback == null) {
                        return;
                    }
                    // A success that carries no token data is reported as a failure with code -1.
                    if (smartTokenInfo == null) {
                        netCallback.onFailure(new com.xiaomi.smarthome.core.entity.Error(-1, "refreshServiceToken failed"));
                        return;
                    }
                    RefreshServiceTokenResult refreshServiceTokenResult = new RefreshServiceTokenResult();
                    refreshServiceTokenResult.userId = smartTokenInfo.getMiId();
                    refreshServiceTokenResult.passToken = smartTokenInfo.getPassToken();
                    refreshServiceTokenResult.serviceToken = smartTokenInfo.getServiceToken();
                    refreshServiceTokenResult.ssecurity = smartTokenInfo.getSsecurity();
                    refreshServiceTokenResult.timeDiff = smartTokenInfo.getTimeDiff();
                    refreshServiceTokenResult.cUserId = smartTokenInfo.getCUserId();
                    Bundle bundle = new Bundle();
                    // Callers read the token back from the "result" key as a parcelable.
                    bundle.putParcelable("result", refreshServiceTokenResult);
                    netCallback.onSuccess(bundle);
                }

                public void onFailure(int code, String message) {
                    if (netCallback != null) {
                        netCallback.onFailure(new com.xiaomi.smarthome.core.entity.Error(code, message));
                    }
                }
            });
        }
    }

    public void statCuserId() {
    }
}
