/*
 * Gson-mapped status record of sixteen nullable fields, each bound by @SerializedName to the JSON
 * key of the same name. Every field has a getter, a setter and a fluent method that assigns it and
 * returns this, so calls chain as new DeviceStatus().id(1).state(...). The Boolean getters use an
 * is prefix, which doubles it for isIsPcPowerPluging and isIsPcBinded. equals, hashCode and
 * toString all walk the same sixteen fields in the same order, so all three have to stay in step
 * when a field changes.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class DeviceStatus {
    /**
     * All fields start null and use wrapper types, so a key absent from the JSON leaves its field
     * null rather than 0 or false.
     */
    @SerializedName("id")
    private Integer id = null;

    /**
     * Kept as a free-form string; this class does not restrict it to any set of values.
     */
    @SerializedName("state")
    private String state = null;

    /**
     * Stored separately from state; the class never derives one from the other.
     */
    @SerializedName("uiStatus")
    private String uiStatus = null;

    /**
     * pid and deviceType are numeric codes carried as they arrive; no mapping to named values is
     * done here.
     */
    @SerializedName("pid")
    private Integer pid = null;

    @SerializedName("isPcPowerPluging")
    private Boolean isPcPowerPluging = null;

    @SerializedName("remoteCtrlEnable")
    private Boolean remoteCtrlEnable = null;

    @SerializedName("isPcBinded")
    private Boolean isPcBinded = null;

    /**
     * buildTime, buildVersion, libVersion, updateTime and startTime are plain strings; nothing in
     * this class parses or compares them as dates or versions.
     */
    @SerializedName("buildTime")
    private String buildTime = null;

    @SerializedName("buildVersion")
    private String buildVersion = null;

    @SerializedName("libVersion")
    private String libVersion = null;

    @SerializedName("updateTime")
    private String updateTime = null;

    @SerializedName("deviceType")
    private Integer deviceType = null;

    /**
     * The same miOpenid key appears in ConnctionStatus and PrivacyAgreementLog, so all three
     * entities carry it as a string.
     */
    @SerializedName("miOpenid")
    private String miOpenid = null;

    @SerializedName("uniqid")
    private String uniqid = null;

    @SerializedName("startTime")
    private String startTime = null;

    /**
     * A whole-number count with no unit recorded in this class; null when the data omits it.
     */
    @SerializedName("runningDuration")
    private Integer runningDuration = null;

    public DeviceStatus id(Integer id) {
        this.id = id;
        // DeviceStatus.this is just this, so chained calls all modify the same instance rather
        // than copies.
        return DeviceStatus.this;
    }

    /**
     * id
     *
     * @return id
     **/
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public DeviceStatus state(String state) {
        this.state = state;
        return DeviceStatus.this;
    }

    /**
     * state
     *
     * @return state
     **/
    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public DeviceStatus uiStatus(String uiStatus) {
        this.uiStatus = uiStatus;
        return DeviceStatus.this;
    }

    /**
     * uiStatus
     *
     * @return uiStatus
     **/
    public String getUiStatus() {
        return uiStatus;
    }

    public void setUiStatus(String uiStatus) {
        this.uiStatus = uiStatus;
    }

    public DeviceStatus pid(Integer pid) {
        this.pid = pid;
        return DeviceStatus.this;
    }

    /**
     * pid
     *
     * @return pid
     **/
    public Integer getPid() {
        return pid;
    }

    public void setPid(Integer pid) {
        this.pid = pid;
    }

    public DeviceStatus isPcPowerPluging(Boolean isPcPowerPluging) {
        this.isPcPowerPluging = isPcPowerPluging;
        return DeviceStatus.this;
    }

    /**
     * isPcPowerPluging
     *
     * @return isPcPowerPluging
     **/
    public Boolean isIsPcPowerPluging() {
        // Returns the Boolean wrapper, so unboxing it straight into a boolean throws
        // NullPointerException when the key was missing.
        return isPcPowerPluging;
    }

    public void setIsPcPowerPluging(Boolean isPcPowerPluging) {
        this.isPcPowerPluging = isPcPowerPluging;
    }

    public DeviceStatus remoteCtrlEnable(Boolean remoteCtrlEnable) {
        this.remoteCtrlEnable = remoteCtrlEnable;
        return DeviceStatus.this;
    }

    /**
     * remoteCtrlEnable
     *
     * @return remoteCtrlEnable
     **/
    public Boolean isRemoteCtrlEnable() {
        // Same null rule as isIsPcPowerPluging: Boolean.TRUE.equals(isRemoteCtrlEnable()) reads a
        // missing value as false without unboxing.
        return remoteCtrlEnable;
    }

    public void setRemoteCtrlEnable(Boolean remoteCtrlEnable) {
        this.remoteCtrlEnable = remoteCtrlEnable;
    }

    public DeviceStatus isPcBinded(Boolean isPcBinded) {
        this.isPcBinded = isPcBinded;
        return DeviceStatus.this;
    }

    /**
     * isPcBinded
     *
     * @return isPcBinded
     **/
    public Boolean isIsPcBinded() {
        // The doubled Is comes from the field name isPcBinded; the value can be null like the
        // other Boolean getters.
        return isPcBinded;
    }

    public void setIsPcBinded(Boolean isPcBinded) {
        this.isPcBinded = isPcBinded;
    }

    public DeviceStatus buildTime(String buildTime) {
        this.buildTime = buildTime;
        return DeviceStatus.this;
    }

    /**
     * buildTime
     *
     * @return buildTime
     **/
    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public DeviceStatus buildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
        return DeviceStatus.this;
    }

    /**
     * buildVersion
     *
     * @return buildVersion
     **/
    public String getBuildVersion() {
        return buildVersion;
    }

    public void setBuildVersion(String buildVersion) {
        this.buildVersion = buildVersion;
    }

    public DeviceStatus libVersion(String libVersion) {
        this.libVersion = libVersion;
        return DeviceStatus.this;
    }

    /**
     * libVersion
     *
     * @return libVersion
     **/
    public String getLibVersion() {
        return libVersion;
    }

    public void setLibVersion(String libVersion) {
        this.libVersion = libVersion;
    }

    public DeviceStatus updateTime(String updateTime) {
        this.updateTime = updateTime;
        return DeviceStatus.this;
    }

    /**
     * updateTime
     *
     * @return updateTime
     **/
    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }

    public DeviceStatus deviceType(Integer deviceType) {
        this.deviceType = deviceType;
        return DeviceStatus.this;
    }

    /**
     * deviceType
     *
     * @return deviceType
     **/
    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }

    public DeviceStatus miOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
        return DeviceStatus.this;
    }

    /**
     * miOpenid
     *
     * @return miOpenid
     **/
    public String getMiOpenid() {
        return miOpenid;
    }

    public void setMiOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
    }

    public DeviceStatus uniqid(String uniqid) {
        this.uniqid = uniqid;
        return DeviceStatus.this;
    }

    /**
     * uniqid
     *
     * @return uniqid
     **/
    public String getUniqid() {
        return uniqid;
    }

    public void setUniqid(String uniqid) {
        this.uniqid = uniqid;
    }

    public DeviceStatus startTime(String startTime) {
        this.startTime = startTime;
        return DeviceStatus.this;
    }

    /**
     * startTime
     *
     * @return startTime
     **/
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public DeviceStatus runningDuration(Integer runningDuration) {
        this.runningDuration = runningDuration;
        return DeviceStatus.this;
    }

    /**
     * runningDuration
     *
     * @return runningDuration
     **/
    public Integer getRunningDuration() {
        return runningDuration;
    }

    public void setRunningDuration(Integer runningDuration) {
        this.runningDuration = runningDuration;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        // Same-reference shortcut skips the field walk when an object is compared with itself.
        if (this == o) {
            return true;
        }
        // The getClass comparison means a subclass instance never equals a plain DeviceStatus,
        // which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DeviceStatus deviceStatus = (DeviceStatus) o;
        // Null-aware comparison in declaration order; && stops at the first mismatch, and two
        // objects with every field null compare equal.
        return Objects.equals(this.id, deviceStatus.id) &&
                Objects.equals(this.state, deviceStatus.state) &&
                Objects.equals(this.uiStatus, deviceStatus.uiStatus) &&
                Objects.equals(this.pid, deviceStatus.pid) &&
                Objects.equals(this.isPcPowerPluging, deviceStatus.isPcPowerPluging) &&
                Objects.equals(this.remoteCtrlEnable, deviceStatus.remoteCtrlEnable) &&
                Objects.equals(this.isPcBinded, deviceStatus.isPcBinded) &&
                Objects.equals(this.buildTime, deviceStatus.buildTime) &&
                Objects.equals(this.buildVersion, deviceStatus.buildVersion) &&
                Objects.equals(this.libVersion, deviceStatus.libVersion) &&
                Objects.equals(this.updateTime, deviceStatus.updateTime) &&
                Objects.equals(this.deviceType, deviceStatus.deviceType) &&
                Objects.equals(this.miOpenid, deviceStatus.miOpenid) &&
                Objects.equals(this.uniqid, deviceStatus.uniqid) &&
                Objects.equals(this.startTime, deviceStatus.startTime) &&
                Objects.equals(this.runningDuration, deviceStatus.runningDuration);
    }

    @Override
    public int hashCode() {
        // Objects.hash puts the sixteen fields into an array and combines them, using exactly the
        // fields equals compares, so equal objects share a hash.
        return Objects.hash(id, state, uiStatus, pid, isPcPowerPluging, remoteCtrlEnable, isPcBinded, buildTime, buildVersion, libVersion, updateTime, deviceType, miOpenid, uniqid, startTime, runningDuration);
    }


    @Override
    public String toString() {
        // Produces one labelled line per field between braces.
        StringBuilder sb = new StringBuilder();
        sb.append("class DeviceStatus {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    state: ").append(toIndentedString(state)).append("\n");
        sb.append("    uiStatus: ").append(toIndentedString(uiStatus)).append("\n");
        sb.append("    pid: ").append(toIndentedString(pid)).append("\n");
        sb.append("    isPcPowerPluging: ").append(toIndentedString(isPcPowerPluging)).append("\n");
        sb.append("    remoteCtrlEnable: ").append(toIndentedString(remoteCtrlEnable)).append("\n");
        sb.append("    isPcBinded: ").append(toIndentedString(isPcBinded)).append("\n");
        sb.append("    buildTime: ").append(toIndentedString(buildTime)).append("\n");
        sb.append("    buildVersion: ").append(toIndentedString(buildVersion)).append("\n");
        sb.append("    libVersion: ").append(toIndentedString(libVersion)).append("\n");
        sb.append("    updateTime: ").append(toIndentedString(updateTime)).append("\n");
        sb.append("    deviceType: ").append(toIndentedString(deviceType)).append("\n");
        sb.append("    miOpenid: ").append(toIndentedString(miOpenid)).append("\n");
        sb.append("    uniqid: ").append(toIndentedString(uniqid)).append("\n");
        sb.append("    startTime: ").append(toIndentedString(startTime)).append("\n");
        sb.append("    runningDuration: ").append(toIndentedString(runningDuration)).append("\n");
        sb.append("}");
        // Output starts with class DeviceStatus {, continues with lines such as "    id: 7", and
        // ends with }.
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        // Null fields print as the literal word null instead of throwing from toString.
        if (o == null) {
            return "null";
        }
        // e.g. a value whose toString is "a\nb" becomes "a\n    b", so continuation lines sit
        // under the four-space field indent.
        return o.toString().replace("\n", "\n    ");
    }
}
