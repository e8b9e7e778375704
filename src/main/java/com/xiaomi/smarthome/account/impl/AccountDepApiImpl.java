package com.xiaomi.smarthome.account.impl;

import com.xiaomi.smarthome.account.AccountDepApi;
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager;
import com.xiaomi.youpin.login.entity.account.LoginMiAccount;
import com.xiaomi.youpin.login.entity.account.MiServiceTokenInfo;

/**
 * AccountDepApi over the SDK's MiJiaAccountManager.
 */
public class AccountDepApiImpl extends AccountDepApi {

    private static MiJiaAccountManager manager() {
        return MiJiaAccountManager.getInstance();
    }

    @Override
    public String getMiId() {
        return manager().getMiId();
    }

    @Override
    public LoginMiAccount getMiAccount() {
        return manager().getMiAccount();
    }

    @Override
    public boolean isMiLoggedIn() {
        return manager().isMiLoggedIn();
    }

    @Override
    public boolean isMiSystemAccount() {
        LoginMiAccount account = manager().getMiAccount();
        return account != null && account.isSystemAccount();
    }

    @Override
    public String getMiPassToken() {
        LoginMiAccount account = manager().getMiAccount();
        return account == null ? null : account.getPassToken();
    }

    @Override
    public MiServiceTokenInfo getMiServiceToken(String sid) {
        LoginMiAccount account = manager().getMiAccount();
        return account == null ? null : account.getServiceToken(sid);
    }

    @Override
    public long getTokenTime(String sid) {
        return manager().getTokenTime(sid);
    }

    /**
     * Note the argument order (token before user id), unlike the MiServiceTokenInfo constructor.
     */
    @Override
    public void setMiServiceToken(String sid, String serviceToken, String cUserId, String ssecurity,
            String domain, long timeDiff) {
        manager().setServiceToken(new MiServiceTokenInfo(sid, cUserId, serviceToken, ssecurity, domain, timeDiff));
    }

    @Override
    public void saveAccount() {
        manager().saveAccount();
    }

    @Override
    public void clearAllAccount() {
        manager().clearAllAccount();
    }

    @Override
    public void clearAllMiServiceTokenInSystem() {
        if (isMiSystemAccount()) {
            manager().clearServiceTokens();
            manager().saveAccount();
        }
    }

    /**
     * The account data handed over at sign-in carries no test-account mark, so no account is one.
     */
    @Override
    public boolean isDebugUser() {
        return false;
    }

    /**
     * The account data handed over at sign-in carries no grey-group mark, so no account is in it.
     */
    @Override
    public boolean isGreyUser() {
        return false;
    }
}
