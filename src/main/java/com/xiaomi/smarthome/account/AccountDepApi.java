package com.xiaomi.smarthome.account;

import com.xiaomi.smarthome.account.impl.AccountDepApiImpl;
import com.xiaomi.youpin.login.entity.account.LoginMiAccount;
import com.xiaomi.youpin.login.entity.account.MiServiceTokenInfo;

/**
 * The account as the network core sees it. The host sets sInstance (MiApp installs
 * AccountDepApiImpl); until then getInstance uses an AccountDepApiImpl of its own, which works on
 * the same stored account.
 */
public abstract class AccountDepApi {

    public static AccountDepApi sInstance;

    public static AccountDepApi getInstance() {
        AccountDepApi instance = sInstance;
        if (instance == null) {
            synchronized (AccountDepApi.class) {
                if (sInstance == null) {
                    sInstance = new AccountDepApiImpl();
                }
                instance = sInstance;
            }
        }
        return instance;
    }

    /**
     * User id; "" when nobody is signed in.
     */
    public abstract String getMiId();

    /**
     * The account, or null when nobody is signed in.
     */
    public abstract LoginMiAccount getMiAccount();

    public abstract boolean isMiLoggedIn();

    public abstract boolean isMiSystemAccount();

    public abstract String getMiPassToken();

    /**
     * The service token of sid, or null.
     */
    public abstract MiServiceTokenInfo getMiServiceToken(String sid);

    /**
     * When the token of sid was last set (ms); 0 when never.
     */
    public abstract long getTokenTime(String sid);

    public abstract void setMiServiceToken(String sid, String serviceToken, String cUserId, String ssecurity,
            String domain, long timeDiff);

    public abstract void saveAccount();

    public abstract void clearAllAccount();

    /**
     * Drops the service tokens cached for a system account, so that fresh ones are fetched.
     */
    public abstract void clearAllMiServiceTokenInSystem();

    /**
     * True for a maker test account, which is served by the preview hosts.
     */
    public abstract boolean isDebugUser();

    /**
     * True for an account in the grey (pre-release) group, also served by the preview hosts.
     */
    public abstract boolean isGreyUser();
}
