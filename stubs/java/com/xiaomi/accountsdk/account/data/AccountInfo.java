/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.data;

import com.xiaomi.accountsdk.utils.AccountLogger;

/**
 * What a sign-in produced for one user: the id the account is named after, the display name,
 * the encrypted id other services see, and the pass token the account keeps as its credential.
 * Null fields mean "not part of this info" and are left alone when an account is updated.
 */
public class AccountInfo {

    public final String userId;
    public final String userName;
    public final String encryptedUserId;
    public final String passToken;

    private AccountInfo(Builder builder) {
        userId = builder.userId;
        userName = builder.userName;
        encryptedUserId = builder.encryptedUserId;
        passToken = builder.passToken;
    }

    @Override
    public String toString() {
        return "AccountInfo{userId=" + userId
                + ", userName=" + userName
                + ", encryptedUserId=" + encryptedUserId
                + ", passToken=" + AccountLogger.getMaskedPrivacyData(passToken) + "}";
    }

    public static class Builder {
        private String userId;
        private String userName;
        private String encryptedUserId;
        private String passToken;

        public Builder userId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder userName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder passToken(String passToken) {
            this.passToken = passToken;
            return this;
        }

        public AccountInfo build() {
            return new AccountInfo(this);
        }
    }
}
