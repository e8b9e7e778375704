/*
 * Carries one shortcut record between JSON and Java through Gson: each private field is bound to
 * the JSON key named in its @SerializedName, and every field starts as null, so a key missing from
 * the input stays null after parsing. Every field has a getter and setter, and all but
 * iconHashName also have a same-named method that assigns the value and returns this, so calls
 * chain as in new Shortcuts().scName(n).scPath(p). equals and hashCode are built from one shared
 * list of fields through java.util.Objects, which treats two nulls as equal, and toString prints
 * that list one field per line.
 */
package com.xiaomi.remotecontrol.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

/**
 * Shortcuts
 */

public class Shortcuts {

    /**
     * With boxed Integer, Boolean and String types, an absent key leaves null rather than 0 or
     * false, so callers must null-check before unboxing.
     */
    @SerializedName("id")
    private Integer id = null;
    @SerializedName("accountId")
    private Integer accountId = null;
    @SerializedName("scType")
    private Integer scType = null;
    @SerializedName("docType")
    private String docType = null;
    @SerializedName("isCreated")
    private Boolean isCreated = null;
    @SerializedName("toDeviceId")
    private String toDeviceId = null;
    @SerializedName("scName")
    private String scName = null;
    @SerializedName("scPath")
    private String scPath = null;
    @SerializedName("miOpenid")
    private String miOpenid = null;
    @SerializedName("createtime")
    private String createtime = null;
    @SerializedName("icon")
    private String icon = null;
    /**
     * Read and written only through getIconHashName and setIconHashName; no chaining method exists
     * for it.
     */
    @SerializedName("iconHashName")
    private String iconHashName = null;
    @SerializedName("deviceType")
    private Integer deviceType = null;

    /**
     * Chaining form of setId: same assignment, but returns this so several fields can be set in
     * one expression; the other same-named methods below follow this pattern.
     */
    public Shortcuts id(Integer id) {
        this.id = id;
        return this;
    }

    /**
     * Get id
     *
     * @return id
     **/
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Shortcuts accountId(Integer accountId) {
        this.accountId = accountId;
        return this;
    }

    /**
     * Get accountId
     *
     * @return accountId
     **/
    public Integer getAccountId() {
        // Boxed return: assigning it straight to an int throws NullPointerException when the value
        // was never set.
        return accountId;
    }

    public void setAccountId(Integer accountId) {
        this.accountId = accountId;
    }

    public Shortcuts scType(Integer scType) {
        this.scType = scType;
        return this;
    }

    /**
     * Get scType
     *
     * @return scType
     **/
    public Integer getScType() {
        return scType;
    }

    public void setScType(Integer scType) {
        this.scType = scType;
    }

    public Shortcuts docType(String docType) {
        this.docType = docType;
        return this;
    }

    /**
     * Get docType
     *
     * @return docType
     **/
    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    /**
     * The chaining method keeps the JSON key as its name, while the getter adds an is prefix and
     * becomes isIsCreated.
     */
    public Shortcuts isCreated(Boolean isCreated) {
        this.isCreated = isCreated;
        return this;
    }

    /**
     * Get isCreated
     *
     * @return isCreated
     **/
    public Boolean isIsCreated() {
        // May return null; using it directly in an if condition unboxes it and throws
        // NullPointerException in that case.
        return isCreated;
    }

    public void setIsCreated(Boolean isCreated) {
        this.isCreated = isCreated;
    }

    public Shortcuts toDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
        return this;
    }

    /**
     * 上传到哪个设备
     *
     * @return toDeviceId
     **/
    public String getToDeviceId() {
        return toDeviceId;
    }

    public void setToDeviceId(String toDeviceId) {
        this.toDeviceId = toDeviceId;
    }

    public Shortcuts scName(String scName) {
        this.scName = scName;
        return this;
    }

    /**
     * 快捷方式名称
     *
     * @return scName
     **/
    public String getScName() {
        return scName;
    }

    public void setScName(String scName) {
        this.scName = scName;
    }

    public Shortcuts scPath(String scPath) {
        this.scPath = scPath;
        return this;
    }

    /**
     * 快捷方式路径
     *
     * @return scPath
     **/
    public String getScPath() {
        return scPath;
    }

    public void setScPath(String scPath) {
        this.scPath = scPath;
    }

    public Shortcuts miOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
        return this;
    }

    /**
     * Get miOpenid
     *
     * @return miOpenid
     **/
    public String getMiOpenid() {
        return miOpenid;
    }

    public void setMiOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
    }

    public Shortcuts createtime(String createtime) {
        this.createtime = createtime;
        return this;
    }

    /**
     * 创建时间
     *
     * @return createtime
     **/
    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public Shortcuts icon(String icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Get iconHashName
     *
     * @return iconHashName
     **/
    public String getIconHashName() {
        return iconHashName;
    }

    public void setIconHashName(String iconHashName) {
        this.iconHashName = iconHashName;
    }


    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Shortcuts deviceType(Integer deviceType) {
        this.deviceType = deviceType;
        return this;
    }

    /**
     * 设备类型
     *
     * @return deviceType
     **/
    public Integer getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // getClass() rather than instanceof means a subclass instance never equals a plain
        // Shortcuts, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Shortcuts shortcuts = (Shortcuts) o;
        // Objects.equals treats two nulls as equal, so two new instances with no fields set
        // compare equal.
        return Objects.equals(this.id, shortcuts.id) &&
                Objects.equals(this.accountId, shortcuts.accountId) &&
                Objects.equals(this.scType, shortcuts.scType) &&
                Objects.equals(this.docType, shortcuts.docType) &&
                Objects.equals(this.isCreated, shortcuts.isCreated) &&
                Objects.equals(this.toDeviceId, shortcuts.toDeviceId) &&
                Objects.equals(this.scName, shortcuts.scName) &&
                Objects.equals(this.scPath, shortcuts.scPath) &&
                Objects.equals(this.miOpenid, shortcuts.miOpenid) &&
                Objects.equals(this.createtime, shortcuts.createtime) &&
                Objects.equals(this.icon, shortcuts.icon) &&
                Objects.equals(this.deviceType, shortcuts.deviceType);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal instances share a hash code; null
        // fields are accepted.
        return Objects.hash(id, accountId, scType, docType, isCreated, toDeviceId, scName, scPath, miOpenid, createtime, icon, deviceType);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // For an instance with only id 7 set, the text is class Shortcuts {, then lines such as "
        // id: 7" and "    accountId: null", one per field, then a closing brace.
        sb.append("class Shortcuts {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    accountId: ").append(toIndentedString(accountId)).append("\n");
        sb.append("    scType: ").append(toIndentedString(scType)).append("\n");
        sb.append("    docType: ").append(toIndentedString(docType)).append("\n");
        sb.append("    isCreated: ").append(toIndentedString(isCreated)).append("\n");
        sb.append("    toDeviceId: ").append(toIndentedString(toDeviceId)).append("\n");
        sb.append("    scName: ").append(toIndentedString(scName)).append("\n");
        sb.append("    scPath: ").append(toIndentedString(scPath)).append("\n");
        sb.append("    miOpenid: ").append(toIndentedString(miOpenid)).append("\n");
        sb.append("    createtime: ").append(toIndentedString(createtime)).append("\n");
        sb.append("    icon: ").append(toIndentedString(icon)).append("\n");
        sb.append("    deviceType: ").append(toIndentedString(deviceType)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A missing value prints as the word null instead of throwing.
        if (o == null) {
            return "null";
        }
        // Indents line breaks inside a value so it stays within the block: a scPath holding a,
        // newline, b prints b on the next line after four spaces.
        return o.toString().replace("\n", "\n    ");
    }
}
