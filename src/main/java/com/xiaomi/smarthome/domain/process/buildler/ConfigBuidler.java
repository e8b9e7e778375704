/*
 * A mutable holder for one configuration run: the router credentials and scan result, region and
 * time settings, the bind key, combo BLE address and key, station keys, and three timeouts. Each
 * setter returns this, so values can be set in one chained expression. No setter validates or
 * copies its input, and each getter returns whatever was last set. Unset fields keep Java defaults
 * (null or 0), except lnType and the relative index, which start as empty strings rather than
 * null.
 */
package com.xiaomi.smarthome.domain.process.buildler;

import android.content.Context;
import android.net.wifi.ScanResult;

import com.xiaomi.smarthome.domain.poll.DeviceFinderCallback2;

public class ConfigBuidler {
    /**
     * A bind key supplied by the caller; this class only stores it.
     */
    private String localBindkey;
    /**
     * An int offset kept as given; its unit is not fixed here.
     */
    private int gmtOffset;
    private String timeZone;
    private Context context;
    /**
     * The finder callback is held by reference, so the builder keeps it reachable for as long as
     * the builder lives.
     */
    private DeviceFinderCallback2 deviceFinderCallback;
    /**
     * The three timeouts default to 0 when never set; no unit is enforced here.
     */
    private long connectDeviceTimeout;
    private long sendSSIDAndPwdTimeout;
    private long pollDeviceTimeout;
    /**
     * A numeric id kept as a long; it defaults to 0 when unset.
     */
    private long miId;
    /**
     * The Wi-Fi credentials are stored as plain strings.
     */
    private String ssid;
    private String passwd;
    /**
     * Capabilities are a string separate from scanResult, so the two can disagree if set
     * independently.
     */
    private String capabilities;
    private String configType;
    private String countryCode;
    private String countryDomain;
    private String model; //目标设备
    /**
     * Holds the chosen access point's scan entry; null until set.
     */
    private ScanResult scanResult;
    /**
     * The combo BLE address and key are set through setComboBleMac and setComboKey, whose
     * parameter names differ from the fields.
     */
    private String comboBleMac;
    private String comboKey;
    /**
     * Starts non-null, unlike the other string fields.
     */
    private String lnType="";
    /**
     * Two station key values, both stored as strings.
     */
    private String stationStaticKey;
    private String stationStaticKeyNum;

    public String getLnType() {
        return lnType;
    }

    /**
     * Each setter assigns and returns the same instance, which is what allows chained calls.
     */
    public ConfigBuidler setLnType(String lnType) {
        this.lnType = lnType;
        return this;
    }

    public Context getContext() {
        return context;
    }

    public ConfigBuidler setContext(Context context) {
        this.context = context;
        return this;
    }

    public String getModel() {
        return model;
    }

    public ConfigBuidler setModel(String model) {
        this.model = model;
        return this;
    }

    public long getMiId() {
        return miId;
    }

    public ConfigBuidler setMiId(long miId) {
        this.miId = miId;
        return this;
    }

    /**
     * Returns the same reference the caller passed in.
     */
    public String getSsid()
    {
        return ssid;
    }

    public ConfigBuidler setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public String getPasswd() {
        return passwd;
    }

    public ConfigBuidler setPasswd(String passwd) {
        this.passwd = passwd;
        return this;
    }

    public String getCapabilities() {
        return capabilities;
    }

    public ConfigBuidler setCapabilities(String capabilities) {
        this.capabilities = capabilities;
        return this;
    }

    public String getConfigType() {
        return configType;
    }

    public ConfigBuidler setConfigType(String configType) {
        this.configType = configType;
        return this;
    }


    public String getCountryDomain() {
        return countryDomain;
    }

    public ConfigBuidler setCountryDomain(String countryDomain) {
        this.countryDomain = countryDomain;
        return this;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public ConfigBuidler setCountryCode(String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public int getGmtOffset() {
        return gmtOffset;
    }

    public ConfigBuidler setGmtOffset(int gmtOffset) {
        this.gmtOffset = gmtOffset;
        return this;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public ConfigBuidler setTimeZone(String timeZone) {
        this.timeZone = timeZone;
        return this;
    }


    public String getLocalBindkey() {
        return localBindkey;
    }

    public ConfigBuidler setLocalBindkey(String localBindkey) {
        this.localBindkey = localBindkey;
        return this;
    }

    public ScanResult getScanResult() {
        return scanResult;
    }

    public ConfigBuidler setScanResult(ScanResult scanResult) {
        this.scanResult = scanResult;
        return this;
    }


    public DeviceFinderCallback2 getDeviceFinderCallback() {
        return deviceFinderCallback;
    }

    public ConfigBuidler setDeviceFinderCallback(DeviceFinderCallback2 deviceFinderCallback) {
        this.deviceFinderCallback = deviceFinderCallback;
        return this;
    }

    public String getComboBleMac()
    {
        return comboBleMac;
    }

    /**
     * Follows the same chained pattern as the other setters.
     */
    public ConfigBuidler setComboBleMac(String mac)
    {
        comboBleMac=mac;
        return this;
    }

    public String getComboKey()
    {
        return comboKey;
    }

    public ConfigBuidler setComboKey(String key)
    {
        comboKey=key;
        return this;
    }


    public long getConnectDeviceTimeout() {
        return connectDeviceTimeout;
    }

    public ConfigBuidler setConnectDeviceTimeout(long connectDeviceTimeout) {
        this.connectDeviceTimeout = connectDeviceTimeout;
        return this;
    }

    public long getSendSSIDAndPwdTimeout() {
        return sendSSIDAndPwdTimeout;
    }

    public ConfigBuidler setSendSSIDAndPwdTimeout(long sendSSIDAndPwdTimeout) {
        this.sendSSIDAndPwdTimeout = sendSSIDAndPwdTimeout;
        return this;
    }

    public long getPollDeviceTimeout() {
        return pollDeviceTimeout;
    }

    public ConfigBuidler setPollDeviceTimeout(long pollDeviceTimeout) {
        this.pollDeviceTimeout = pollDeviceTimeout;
        return this;
    }

    /**
     * Returns an empty string whatever the builder holds, so it shows none of the stored fields.
     */
    public String toDeBugString() {
        return "";
    }

    public String getStationStaticKey() {
        return stationStaticKey;
    }

    public ConfigBuidler setStationStaticKey(String stationStaticKey) {
        this.stationStaticKey = stationStaticKey;
        return this;
    }

    public String getStationStaticKeyNum() {
        return stationStaticKeyNum;
    }

    public ConfigBuidler setStationStaticKeyNum(String stationStaticKeyNum) {
        this.stationStaticKeyNum = stationStaticKeyNum;
        return this;
    }

    /**
     * Declared here with a field initializer and protected access, so subclasses can read it
     * directly.
     */
    protected long mRelativeDidKeyTS = 0;

    public ConfigBuidler setRelativeDidKeyTS(long relativeDidKeyTS) {
        this.mRelativeDidKeyTS = relativeDidKeyTS;
        return this;
    }

    public long getRelativeDidKeyTS() {
        return mRelativeDidKeyTS;
    }

    /**
     * Starts as empty, which keeps getRelativeDidKeyIndex non-null unless a caller sets null.
     */
    protected String mRelativeDidKeyIndex = "";

    public ConfigBuidler setRelativeDidKeyIndex(String index) {
        this.mRelativeDidKeyIndex = index;
        return this;
    }

    public String getRelativeDidKeyIndex() {
        return mRelativeDidKeyIndex;
    }
}
