/*
 * Holds the settings gathered for one BLE combo configuration: Wi-Fi credentials, bind-key data,
 * region, time zone, user and two wugan values. It is a plain mutable bean with no logic beyond
 * get and set, and no field is validated or checked against another. Only the getters for bindKey,
 * lnType, ssid, pwd4ssid and configType turn a null field into an empty string; every other getter
 * returns the field as stored, so it may be null.
 */
package com.xiaomi.smarthome.domain.process.ble;

public class BleComboConfiguration {
    private String bindKey;
    private String bindKeyIndex;
    /**
     * As a primitive long this reads 0 until set, and 0 is not told apart from a real timestamp.
     */
    private long bindKeyTimeStamp;
    private String countryCode;
    private String countryDomain;
    private String lnType;
    private String pwd4ssid;
    private String ssid;
    private String timeZone;
    private String userId;
    private String wuganRandomKey;
    private String wuganConfirmMessage;
    private String configType;
    private String passportUrl;

    public String getWuganRandomKey() {
        return wuganRandomKey;
    }

    public void setWuganRandomKey(String wuganRandomKey) {
        this.wuganRandomKey = wuganRandomKey;
    }

    public String getWuganConfirmMessage() {
        return wuganConfirmMessage;
    }

    public void setWuganConfirmMessage(String wuganConfirmMessage) {
        this.wuganConfirmMessage = wuganConfirmMessage;
    }

    /**
     * A null key comes back as an empty string, so callers cannot tell an unset key from one set
     * to empty.
     */
    public String getBindKey() {
        return this.bindKey == null ? "" : this.bindKey;
    }

    public String getLnType() {
        return this.lnType == null ? "" : this.lnType;
    }

    public void setLnType(String lnType) {
        this.lnType = lnType;
    }

    public void setBindKey(String bindKey) {
        this.bindKey = bindKey;
    }

    /**
     * Unlike getBindKey, a null userId is returned as null, so callers must check it themselves.
     */
    public String getUserId() {
        return this.userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getSsid() {
        return this.ssid == null ? "" : this.ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd4ssid() {
        return this.pwd4ssid == null ? "" : this.pwd4ssid;
    }

    public void setPwd4ssid(String pwd4ssid) {
        this.pwd4ssid = pwd4ssid;
    }

    public long getBindKeyTimeStamp() {
        return this.bindKeyTimeStamp;
    }

    public void setBindKeyTimeStamp(long bindKeyTimeStamp) {
        this.bindKeyTimeStamp = bindKeyTimeStamp;
    }

    /**
     * Kept as a String and never checked against bindKey, so the two can be set independently.
     */
    public String getBindKeyIndex() {
        return this.bindKeyIndex;
    }

    public void setBindKeyIndex(String bindKeyIndex) {
        this.bindKeyIndex = bindKeyIndex;
    }

    public String getConfigType() {
        return this.configType == null ? "" : this.configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getPassportUrl() {
        return this.passportUrl;
    }

    public void setPassportUrl(String passportUrl) {
        this.passportUrl = passportUrl;
    }

    public String getCountryDomain() {
        return this.countryDomain;
    }

    public void setCountryDomain(String countryDomain) {
        this.countryDomain = countryDomain;
    }

    public String getTimeZone() {
        return this.timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    /**
     * Like countryDomain and timeZone, this has no empty-string default and is null until set.
     */
    public String getCountryCode() {
        return this.countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
