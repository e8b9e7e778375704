package com.xiaomi.smarthome.network;

import android.os.Bundle;

import com.xiaomi.smarthome.core.entity.Error;
import com.xiaomi.smarthome.core.server.internal.NetCallback;

/**
 * What the network core needs from the host: token refresh, log-out on a lost session, and
 * reports. The host installs its implementation in sInstance (SmartHomeSDK.init puts
 * NetworkDepApiImpl there).
 */
public abstract class NetworkDepApi {

    public static NetworkDepApi sInstance;

    /**
     * @throws IllegalStateException before an implementation is installed
     */
    public static NetworkDepApi getInstance() {
        NetworkDepApi instance = sInstance;
        if (instance == null) {
            throw new IllegalStateException("NetworkDepApi.sInstance is not set (SmartHomeSDK.init not run)");
        }
        return instance;
    }

    /**
     * Hashed id of this phone for reports; may be null.
     */
    public abstract String HashedDeviceIdUtil();

    /**
     * Reports a 401 that ended in log-out.
     */
    public abstract void log401Exp(String message);

    /**
     * Reports a 401 that came again right after a token refresh.
     */
    public abstract void log401AfterRefreshToken(String message);

    public abstract String getFcmToken();

    public abstract void postCatchedException(Throwable throwable);

    public abstract void installCommonOnce();

    public abstract String getPushId();

    /**
     * The session is lost for good (the accounts are already cleared): the host logs out.
     */
    public abstract void doUnAuthorized();

    /**
     * Asks the host for a new service token of sid. On success the Bundle holds a
     * core.entity.account.RefreshServiceTokenResult under "result".
     */
    public abstract void refreshServiceToken(String sid, String userId, boolean isMiSystemAccount,
            String passToken, NetCallback<Bundle, Error> callback);

    public abstract void statCuserId();
}
