/*
 * Holds one version record that Gson fills from JSON, each field bound to the key named in its
 * @SerializedName annotation. Every field is a boxed type that starts at null, so a key absent
 * from the JSON leaves its field null rather than zero or empty. The getters and setters read and
 * write the fields directly, with no checks. equals and hashCode both cover all ten fields, so two
 * records match only when every field matches, nulls included. toString lays the fields out one
 * per line under the class name.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Versions {
    /**
     * The annotation value is the JSON key, so a Java field can be renamed without changing the
     * wire format as long as the annotation value stays the same.
     */
    @SerializedName("id")
    private Integer id = null;
    @SerializedName("type")
    private Integer type = null;
    @SerializedName("code")
    private Integer code = null;
    @SerializedName("minCode")
    private Integer minCode = null;
    @SerializedName("url")
    private String url = null;
    /**
     * createtime is kept as raw text; no date parsing happens here, so whatever format the JSON
     * carries passes through unchanged.
     */
    @SerializedName("createtime")
    private String createtime = null;
    @SerializedName("versionText")
    private String versionText = null;
    @SerializedName("descriptions")
    private String descriptions = null;
    @SerializedName("apkName")
    private String apkName = null;
    /**
     * Long rather than long lets a missing apkSize stay null instead of defaulting to 0.
     */
    @SerializedName("apkSize")
    private Long apkSize = null;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getMinCode() {
        return minCode;
    }

    public void setMinCode(Integer minCode) {
        this.minCode = minCode;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getVersionText() {
        return versionText;
    }

    public void setVersionText(String versionText) {
        this.versionText = versionText;
    }

    public String getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }

    public String getApkName() {
        return apkName;
    }

    public void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public Long getApkSize() {
        return apkSize;
    }

    public void setApkSize(Long apkSize) {
        this.apkSize = apkSize;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // plain Versions, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        Versions versions = (Versions) o;
        // Objects.equals treats two nulls as equal, so records with the same unset fields still
        // match.
        return Objects.equals(id, versions.id) &&
                Objects.equals(type, versions.type) &&
                Objects.equals(code, versions.code) &&
                Objects.equals(minCode, versions.minCode) &&
                Objects.equals(url, versions.url) &&
                Objects.equals(createtime, versions.createtime) &&
                Objects.equals(versionText, versions.versionText) &&
                Objects.equals(descriptions, versions.descriptions) &&
                Objects.equals(apkName, versions.apkName) &&
                Objects.equals(apkSize, versions.apkSize);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal records always share a hash
        // code; adding a field to one method but not the other would break hash-based collections.
        return Objects.hash(id, type, code, minCode, url, createtime, versionText, descriptions, apkName, apkSize);
    }

    @Override
    public String toString() {

        StringBuilder sb = new StringBuilder();
        sb.append("class Versions {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    type: ").append(toIndentedString(type)).append("\n");
        sb.append("    code: ").append(toIndentedString(code)).append("\n");
        sb.append("    minCode: ").append(toIndentedString(minCode)).append("\n");
        sb.append("    url: ").append(toIndentedString(url)).append("\n");
        sb.append("    createtime: ").append(toIndentedString(createtime)).append("\n");
        sb.append("    versionText: ").append(toIndentedString(versionText)).append("\n");
        sb.append("    descriptions: ").append(toIndentedString(descriptions)).append("\n");
        sb.append("    apkName: ").append(toIndentedString(apkName)).append("\n");
        sb.append("    apkSize: ").append(toIndentedString(apkSize)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        if (o == null) {
            return "null";
        }
        // Example: a value whose text is "a\nb" becomes "a\n    b", so its second line lines up
        // under the four-space field indent.
        return o.toString().replace("\n", "\n    ");
    }
}
