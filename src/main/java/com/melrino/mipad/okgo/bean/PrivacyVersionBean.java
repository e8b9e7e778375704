package com.melrino.mipad.okgo.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The current privacy policy as GET /api/privacyversion/ returns it. versionCode is what an
 * accepted PrivacyAgreementLog's privacyVersionCode is compared with; privacyName and
 * privacyVersion are copied into that log.
 */
public class PrivacyVersionBean {

    @SerializedName("privacyName")
    private String privacyName;

    @SerializedName("privacyVersion")
    private String privacyVersion;

    @SerializedName("versionCode")
    private Integer versionCode;

    public String getPrivacyName() {
        return privacyName;
    }

    public String getPrivacyVersion() {
        return privacyVersion;
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    @Override
    public String toString() {
        return "PrivacyVersionBean{privacyName='" + privacyName + "', privacyVersion='" + privacyVersion
                + "', versionCode=" + versionCode + '}';
    }
}
