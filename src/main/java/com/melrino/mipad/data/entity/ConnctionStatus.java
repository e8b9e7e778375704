/*
 * Gson-mapped record of five nullable fields, each bound to the JSON key named in its
 * @SerializedName. Every field has a getter, a setter and a fluent method that assigns it and
 * returns the same object, so values chain as new ConnctionStatus().id(1).devType(2). equals,
 * hashCode and toString all cover the same five fields, which keeps equal objects hashing alike.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ConnctionStatus {
    /**
     * Wrapper types rather than primitives, so a key missing from the JSON leaves its field null
     * instead of 0.
     */
    @SerializedName("id")
    private Integer id = null;
    @SerializedName("miOpenid")
    private String miOpenid = null;
    @SerializedName("createtime")
    private String createtime = null;
    @SerializedName("devType")
    private Integer devType = null;
    @SerializedName("connType")
    private Integer connType = null;

    public ConnctionStatus id(Integer id) {
        this.id = id;
        // ConnctionStatus.this is the same reference as this here, so chained calls keep modifying
        // one object.
        return ConnctionStatus.this;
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

    public ConnctionStatus miOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
        return ConnctionStatus.this;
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

    public ConnctionStatus createtime(String createtime) {
        this.createtime = createtime;
        return ConnctionStatus.this;
    }

    /**
     * createtime
     *
     * @return createtime
     **/
    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public ConnctionStatus devType(Integer devType) {
        this.devType = devType;
        return ConnctionStatus.this;
    }

    /**
     * 设备类型
     *
     * @return devType
     **/
    public Integer getDevType() {
        return devType;
    }

    public void setDevType(Integer devType) {
        this.devType = devType;
    }

    public ConnctionStatus connType(Integer connType) {
        this.connType = connType;
        return ConnctionStatus.this;
    }

    /**
     * 连接类型
     *
     * @return connType
     **/
    public Integer getConnType() {
        return connType;
    }

    public void setConnType(Integer connType) {
        this.connType = connType;
    }


    @Override
    public boolean equals(java.lang.Object o) {
        if (this == o) {
            return true;
        }
        // Compares exact runtime classes, so a subclass instance is never equal to a plain
        // ConnctionStatus even with matching fields.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ConnctionStatus connctionStatus = (ConnctionStatus) o;
        // Objects.equals treats two nulls as equal, so two freshly built objects with no fields
        // set compare equal.
        return Objects.equals(this.id, connctionStatus.id) &&
                Objects.equals(this.miOpenid, connctionStatus.miOpenid) &&
                Objects.equals(this.createtime, connctionStatus.createtime) &&
                Objects.equals(this.devType, connctionStatus.devType) &&
                Objects.equals(this.connType, connctionStatus.connType);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, as HashMap and HashSet require.
        return Objects.hash(id, miOpenid, createtime, devType, connType);
    }


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class ConnctionStatus {\n");

        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    miOpenid: ").append(toIndentedString(miOpenid)).append("\n");
        sb.append("    createtime: ").append(toIndentedString(createtime)).append("\n");
        sb.append("    devType: ").append(toIndentedString(devType)).append("\n");
        sb.append("    connType: ").append(toIndentedString(connType)).append("\n");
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
        // Indents every line after the first so a multi-line value lines up under its label, e.g.
        // "x\ny" becomes "x\n    y".
        return o.toString().replace("\n", "\n    ");
    }
}
