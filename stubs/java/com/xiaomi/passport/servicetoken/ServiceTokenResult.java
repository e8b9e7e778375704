/* Stand-in for the maker's passport SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.passport.servicetoken;

import com.xiaomi.accountsdk.utils.AccountLogger;

/**
 * One service's token for the signed-in user. On success serviceToken, security (the key the
 * service signs requests with), userId and cUserId (the encrypted user id) are set and errorCode
 * is ERROR_NONE; otherwise the token fields are null and errorCode says why. peeked marks a
 * result read from the store without asking for a token (peekServiceToken).
 */
public class ServiceTokenResult {

    public enum ErrorCode {
        ERROR_NONE,
        /** No account is signed in, or the account asked for is not the signed-in one. */
        ERROR_NO_ACCOUNT,
        /** The service id is empty. */
        ERROR_BAD_ARGUMENT,
        /** The account's pass token has expired; it must sign in again. */
        ERROR_AUTH_FAILED
    }

    public final String sid;
    public final String serviceToken;
    public final String security;
    public final String userId;
    public final String cUserId;
    public final boolean peeked;
    public final ErrorCode errorCode;
    public final String errorMessage;

    private ServiceTokenResult(String sid, String serviceToken, String security, String userId,
                               String cUserId, boolean peeked, ErrorCode errorCode, String errorMessage) {
        this.sid = sid;
        this.serviceToken = serviceToken;
        this.security = security;
        this.userId = userId;
        this.cUserId = cUserId;
        this.peeked = peeked;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static ServiceTokenResult success(String sid, String serviceToken, String security,
                                             String userId, String cUserId, boolean peeked) {
        return new ServiceTokenResult(sid, serviceToken, security, userId, cUserId, peeked,
                ErrorCode.ERROR_NONE, null);
    }

    public static ServiceTokenResult error(String sid, ErrorCode errorCode, String errorMessage) {
        return new ServiceTokenResult(sid, null, null, null, null, false, errorCode, errorMessage);
    }

    @Override
    public String toString() {
        return "ServiceTokenResult{sid=" + sid
                + ", serviceToken=" + AccountLogger.getMaskedPrivacyData(serviceToken)
                + ", security=" + AccountLogger.getMaskedPrivacyData(security)
                + ", userId=" + userId
                + ", cUserId=" + cUserId
                + ", peeked=" + peeked
                + ", errorCode=" + errorCode
                + (errorMessage == null ? "" : ", errorMessage=" + errorMessage) + "}";
    }
}
