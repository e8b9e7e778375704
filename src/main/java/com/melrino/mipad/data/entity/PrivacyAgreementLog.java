/*
 * Gson-mapped record of a privacy agreement entry, with seven @SerializedName fields plus an
 * unannotated uniqid. Each annotated field has a getter, a setter and a fluent method that returns
 * this for chaining, while uniqid has only a getter and setter. equals, hashCode and toString
 * cover the seven annotated fields only, so uniqid never affects equality, hashing or the printed
 * form.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class PrivacyAgreementLog {
    /**
     * All fields start null, so a key absent from the JSON leaves its field null.
     */
    @SerializedName("id")
    private Integer id = null;

    @SerializedName("miOpenid")
    private String miOpenid = null;

    @SerializedName("packageId")
    private String packageId = null;

    @SerializedName("privacyName")
    private String privacyName = null;

    /**
     * The version is carried twice, as this string and as the Integer privacyVersionCode; neither
     * is derived from the other here.
     */
    @SerializedName("privacyVersion")
    private String privacyVersion = null;

    @SerializedName("createTime")
    private String createTime = null;

    @SerializedName("privacyVersionCode")
    private Integer privacyVersionCode = null;

    private String uniqid = null;

    public String getUniqid() {
        return uniqid;
    }

    public void setUniqid(String uniqid) {
        this.uniqid = uniqid;
    }

    public PrivacyAgreementLog id(Integer id) {
        this.id = id;
        // PrivacyAgreementLog.this is the current instance, so chained fluent calls build up one
        // object.
        return PrivacyAgreementLog.this;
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

    public PrivacyAgreementLog miOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
        return PrivacyAgreementLog.this;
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

    public PrivacyAgreementLog packageId(String packageId) {
        this.packageId = packageId;
        return PrivacyAgreementLog.this;
    }

    /**
     * packageId
     *
     * @return packageId
     **/
    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public PrivacyAgreementLog privacyName(String privacyName) {
        this.privacyName = privacyName;
        return PrivacyAgreementLog.this;
    }

    /**
     * privacyName
     *
     * @return privacyName
     **/
    public String getPrivacyName() {
        return privacyName;
    }

    public void setPrivacyName(String privacyName) {
        this.privacyName = privacyName;
    }

    public PrivacyAgreementLog privacyVersion(String privacyVersion) {
        this.privacyVersion = privacyVersion;
        return PrivacyAgreementLog.this;
    }

    /**
     * privacyVersion
     *
     * @return privacyVersion
     **/
    public String getPrivacyVersion() {
        return privacyVersion;
    }

    public void setPrivacyVersion(String privacyVersion) {
        this.privacyVersion = privacyVersion;
    }

    public PrivacyAgreementLog createTime(String createTime) {
        this.createTime = createTime;
        return PrivacyAgreementLog.this;
    }

    /**
     * createTime
     *
     * @return createTime
     **/
    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public PrivacyAgreementLog privacyVersionCode(Integer privacyVersionCode) {
        this.privacyVersionCode = privacyVersionCode;
        return PrivacyAgreementLog.this;
    }

    /**
     * privacyVersionCode
     *
     * @return privacyVersionCode
     **/
    public Integer getPrivacyVersionCode() {
        // May be null, so unboxing to int throws NullPointerException when the JSON had no
        // privacyVersionCode.
        return privacyVersionCode;
    }

    public void setPrivacyVersionCode(Integer privacyVersionCode) {
        this.privacyVersionCode = privacyVersionCode;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // An exact class match keeps equals symmetric: a subclass instance is never equal to a
        // plain PrivacyAgreementLog.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PrivacyAgreementLog privacyAgreementLog = (PrivacyAgreementLog) o;
        // uniqid is not compared, so two logs that differ only in uniqid are equal; e.g. logs with
        // id 1 and uniqid values u1 and u2 compare equal.
        return Objects.equals(this.id, privacyAgreementLog.id) &&
                Objects.equals(this.miOpenid, privacyAgreementLog.miOpenid) &&
                Objects.equals(this.packageId, privacyAgreementLog.packageId) &&
                Objects.equals(this.privacyName, privacyAgreementLog.privacyName) &&
                Objects.equals(this.privacyVersion, privacyAgreementLog.privacyVersion) &&
                Objects.equals(this.createTime, privacyAgreementLog.createTime) &&
                Objects.equals(this.privacyVersionCode, privacyAgreementLog.privacyVersionCode);
    }

    @Override
    public int hashCode() {
        // Covers the same seven fields as equals and also omits uniqid, so equal objects always
        // hash alike.
        return Objects.hash(id, miOpenid, packageId, privacyName, privacyVersion, createTime, privacyVersionCode);
    }


    @Override
    public String toString() {
        // Prints one labelled line per annotated field; uniqid does not appear in the output.
        StringBuilder sb = new StringBuilder();
        sb.append("class PrivacyAgreementLog {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    miOpenid: ").append(toIndentedString(miOpenid)).append("\n");
        sb.append("    packageId: ").append(toIndentedString(packageId)).append("\n");
        sb.append("    privacyName: ").append(toIndentedString(privacyName)).append("\n");
        sb.append("    privacyVersion: ").append(toIndentedString(privacyVersion)).append("\n");
        sb.append("    createTime: ").append(toIndentedString(createTime)).append("\n");
        sb.append("    privacyVersionCode: ").append(toIndentedString(privacyVersionCode)).append("\n");
        sb.append("}");
        return sb.toString();
    }

    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(java.lang.Object o) {
        if (o == null) {
            return "null";
        }
        // e.g. "p\nq" becomes "p\n    q", so continuation lines align under the field indent; null
        // was already handled just above.
        return o.toString().replace("\n", "\n    ");
    }
}
