package com.xiaomi.youpin.login.entity.account;

import java.util.ArrayList;
import java.util.List;

/**
 * A signed-in maker account: user id, pass token, whether it is the system account, and the
 * service tokens it holds, at most one per sid.
 */
public class LoginMiAccount {

    private String userId;
    private String passToken;
    private boolean isSystemAccount;
    private final List<MiServiceTokenInfo> serviceTokens = new ArrayList<>();

    public LoginMiAccount() {
    }

    /**
     * Replaces the identity and all service tokens. For a sid given twice the last one is kept.
     */
    public synchronized void setAuthenInfo(String userId, String passToken, boolean isSystemAccount,
            List<MiServiceTokenInfo> tokens) {
        this.userId = userId;
        this.passToken = passToken;
        this.isSystemAccount = isSystemAccount;
        serviceTokens.clear();
        if (tokens != null) {
            for (MiServiceTokenInfo info : tokens) {
                setServiceToken(info);
            }
        }
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getPassToken() {
        return passToken;
    }

    public synchronized boolean isSystemAccount() {
        return isSystemAccount;
    }

    /**
     * The token for sid, or null when the account holds none.
     */
    public synchronized MiServiceTokenInfo getServiceToken(String sid) {
        for (MiServiceTokenInfo info : serviceTokens) {
            if (info.sid != null && info.sid.equals(sid)) {
                return info;
            }
        }
        return null;
    }

    /**
     * Adds info, replacing the token held for the same sid.
     */
    public synchronized void setServiceToken(MiServiceTokenInfo info) {
        if (info == null) {
            return;
        }
        removeServiceToken(info.sid);
        serviceTokens.add(info);
    }

    public synchronized void removeServiceToken(String sid) {
        for (int i = serviceTokens.size() - 1; i >= 0; i--) {
            String s = serviceTokens.get(i).sid;
            if (s == null ? sid == null : s.equals(sid)) {
                serviceTokens.remove(i);
            }
        }
    }

    /**
     * A copy of the held tokens; changing it does not change the account.
     */
    public synchronized List<MiServiceTokenInfo> getAllServiceToken() {
        return new ArrayList<>(serviceTokens);
    }
}
