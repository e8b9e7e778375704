/*
 * Gson data object for one shortcut record: thirteen private, nullable fields, each mapped by
 * @SerializedName to a JSON key of the same name. Each field has a getter and setter. All but
 * iconHashName also have a fluent method that sets the field and returns this, so calls chain as
 * new Shortcuts().scType(0).scName(n). equals, hashCode and toString cover the other twelve fields
 * and leave iconHashName out.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Shortcuts
 */
public class Shortcuts {
    /**
     * Every field starts null, and its getter returns null until a value is set or parsed, so
     * callers must check before unboxing the Integer and Boolean fields.
     */
    @SerializedName("id")
    private Integer id = null;
    
    /**
     * Integer account id; nothing here links it to miOpenid or checks that the two agree.
     */
    @SerializedName("accountId")
    private Integer accountId = null;
    
    /**
     * Stored as a boxed Integer; nothing here checks that it holds one of the documented codes.
     */
    @SerializedName("scType")
    private Integer scType = null;
    
    /**
     * Kept as received; this class does not normalise case or a leading dot.
     */
    @SerializedName("docType")
    private String docType = null;
    
    /**
     * Boolean with three states: true, false, or null when never set.
     */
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
    
    /**
     * Held as the raw string; nothing here parses it as a date.
     */
    @SerializedName("createtime")
    private String createtime = null;
    
    @SerializedName("icon")
    private String icon = null;

    @SerializedName("iconHashName")
    private String iconHashName = null;
    
    /**
     * Like scType, any Integer is accepted here, not only the documented 0 and 1.
     */
    @SerializedName("deviceType")
    private Integer deviceType = null;
    
    /**
     * Fluent setters like this one change and return the same object, so a chain builds one
     * instance rather than copies.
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
    @Schema(description = "")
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
     * 账号id
     *
     * @return accountId
     **/
    @Schema(description = "账号id")
    public Integer getAccountId() {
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
     * 快捷方式类型。0:app，1:doc
     *
     * @return scType
     **/
    @Schema(description = "快捷方式类型。0:app，1:doc")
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
     * 快捷方式文件类型。文件扩展名
     *
     * @return docType
     **/
    @Schema(description = "快捷方式文件类型。文件扩展名")
    public String getDocType() {
        return docType;
    }
    
    public void setDocType(String docType) {
        this.docType = docType;
    }
    
    public Shortcuts isCreated(Boolean isCreated) {
        this.isCreated = isCreated;
        return this;
    }
    
    /**
     * 是否已创建
     *
     * @return isCreated
     **/
    @Schema(description = "是否已创建")
    public Boolean isIsCreated() {
        // Returns the boxed value, so an unset flag comes back null, and testing it directly in an
        // if would throw on unboxing.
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
     * 接收设备uniqid
     *
     * @return toDeviceId
     **/
    @Schema(description = "接收设备uniqid")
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
    @Schema(description = "快捷方式名称")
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
     * 路径
     *
     * @return scPath
     **/
    @Schema(description = "路径")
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
     * 小米openid
     *
     * @return miOpenid
     **/
    @Schema(description = "小米openid")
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
    @Schema(description = "创建时间")
    public String getCreatetime() {
        return createtime;
    }
    
    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }
    
    /**
     * Sets icon only; iconHashName has no fluent counterpart and must be set through
     * setIconHashName.
     */
    public Shortcuts icon(String icon) {
        this.icon = icon;
        return this;
    }

    /**
     * Read back as stored; unlike the other fields it has no fluent method and is left out of
     * equals, hashCode and toString.
     */
    public String getIconHashName() {
        return iconHashName;
    }

    /**
     * The parameter is named icon but is assigned to iconHashName; the icon field is untouched.
     */
    public void setIconHashName(String icon) {
        this.iconHashName = icon;
    }
    
    /**
     * 应用图标
     *
     * @return icon
     **/
    @Schema(description = "应用图标")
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
     * 设备类型。0:pad, 1:pc
     *
     * @return deviceType
     **/
    @Schema(description = "设备类型。0:pad, 1:pc")
    public Integer getDeviceType() {
        return deviceType;
    }
    
    public void setDeviceType(Integer deviceType) {
        this.deviceType = deviceType;
    }
    
    
    /**
     * Matches only objects of exactly this class and then compares twelve fields null-safely, so
     * two Shortcuts that differ only in iconHashName are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass rather than using instanceof keeps equality symmetric but excludes
        // subclasses.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Shortcuts shortcuts = (Shortcuts) o;
        // Objects.equals treats two nulls as equal, so two freshly built objects compare equal.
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
    
    /**
     * Hashes the same twelve fields that equals compares, so equal shortcuts hash alike even when
     * their iconHashName differs.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, accountId, scType, docType, isCreated, toDeviceId, scName, scPath, miOpenid, createtime, icon, deviceType);
    }
    
    /**
     * Prints one field per line in declaration order, with nulls shown as null; iconHashName is
     * not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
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
        // For a nested value "x\ny" this yields "x\n    y", which keeps continuation lines
        // indented beneath the label.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
    
}
