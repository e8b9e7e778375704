package com.xiaomi.youpin.login.entity.account;

import java.util.Objects;

/**
 * Service token of one maker-account service (sid), as handed over after sign-in: the cookie
 * user id, the token, its ssecurity (signing key), the cookie domain and the client/server time
 * difference in ms. Two infos are equal when every field matches, so a refreshed token compares
 * unequal to the old one.
 */
public class MiServiceTokenInfo {

    public String sid;
    public String cUserId;
    public String serviceToken;
    public String ssecurity;
    public String domain;
    public long timeDiff;

    public MiServiceTokenInfo(String sid, String cUserId, String serviceToken, String ssecurity,
            String domain, long timeDiff) {
        this.sid = sid;
        this.cUserId = cUserId;
        this.serviceToken = serviceToken;
        this.ssecurity = ssecurity;
        this.domain = domain;
        this.timeDiff = timeDiff;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MiServiceTokenInfo that = (MiServiceTokenInfo) o;
        return timeDiff == that.timeDiff
                && Objects.equals(sid, that.sid)
                && Objects.equals(cUserId, that.cUserId)
                && Objects.equals(serviceToken, that.serviceToken)
                && Objects.equals(ssecurity, that.ssecurity)
                && Objects.equals(domain, that.domain);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sid, cUserId, serviceToken, ssecurity, domain, timeDiff);
    }

    /**
     * Secrets are only shown as present or absent, since this string goes into logs.
     */
    @Override
    public String toString() {
        return "MiServiceTokenInfo{sid='" + sid + "', cUserId='" + cUserId
                + "', serviceToken=" + mask(serviceToken) + ", ssecurity=" + mask(ssecurity)
                + ", domain='" + domain + "', timeDiff=" + timeDiff + '}';
    }

    private static String mask(String secret) {
        return secret == null || secret.isEmpty() ? "''" : "***";
    }
}
