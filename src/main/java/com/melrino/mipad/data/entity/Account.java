/*
 * Gson data object for an account record with five nullable fields, each mapped by @SerializedName
 * to a JSON key of the same name. Every field has a getter and setter plus a fluent method that
 * sets it and returns this, so values chain as new Account().id(1).nickname(n). Equality, hashing
 * and the multi-line toString all cover the same five fields.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.SerializedName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

/**
 * Account
 */
public class Account {
    /**
     * The fields are public as well as wrapped by accessors, so code may bypass the setters; all
     * start null, and the getters return them unchanged.
     */
    @SerializedName("miOpenid")
    public String miOpenid = null;
    
    @SerializedName("id")
    public Integer id = null;
    
    @SerializedName("descriptions")
    public String descriptions = null;
    
    @SerializedName("nickname")
    public String nickname = null;
    
    /**
     * Held as the raw string from JSON; nothing here parses or validates it as a date.
     */
    @SerializedName("createtime")
    public String createtime = null;
    
    /**
     * Fluent form of setMiOpenid that returns this, so further calls chain on the same object.
     */
    public Account miOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
        return this;
    }
    
    /**
     * 小米ID
     *
     * @return miOpenid
     **/
    @Schema(description = "小米ID")
    public String getMiOpenid() {
        return miOpenid;
    }
    
    public void setMiOpenid(String miOpenid) {
        this.miOpenid = miOpenid;
    }
    
    public Account id(Integer id) {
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
    
    public Account descriptions(String descriptions) {
        this.descriptions = descriptions;
        return this;
    }
    
    /**
     * 描述
     *
     * @return descriptions
     **/
    @Schema(description = "描述")
    public String getDescriptions() {
        return descriptions;
    }
    
    public void setDescriptions(String descriptions) {
        this.descriptions = descriptions;
    }
    
    public Account nickname(String nickname) {
        this.nickname = nickname;
        return this;
    }
    
    /**
     * 昵称
     *
     * @return nickname
     **/
    @Schema(description = "昵称")
    public String getNickname() {
        return nickname;
    }
    
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
    
    public Account createtime(String createtime) {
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
     * Requires an exact class match rather than instanceof, so a subclass never equals an Account;
     * fields compare null-safely through Objects.equals, and two nulls count as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Account account = (Account) o;
        return Objects.equals(this.miOpenid, account.miOpenid) &&
                Objects.equals(this.id, account.id) &&
                Objects.equals(this.descriptions, account.descriptions) &&
                Objects.equals(this.nickname, account.nickname) &&
                Objects.equals(this.createtime, account.createtime);
    }
    
    /**
     * Hashes the same five fields that equals compares, so equal objects always get equal hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(miOpenid, id, descriptions, nickname, createtime);
    }
    
    /**
     * One field per line; for example, id 7 prints as "    id: 7". Nested values are indented by
     * toIndentedString, and nulls print as null.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("class Account {\n");
        
        sb.append("    miOpenid: ").append(toIndentedString(miOpenid)).append("\n");
        sb.append("    id: ").append(toIndentedString(id)).append("\n");
        sb.append("    descriptions: ").append(toIndentedString(descriptions)).append("\n");
        sb.append("    nickname: ").append(toIndentedString(nickname)).append("\n");
        sb.append("    createtime: ").append(toIndentedString(createtime)).append("\n");
        sb.append("}");
        return sb.toString();
    }
    
    /**
     * Convert the given object to string with each line indented by 4 spaces
     * (except the first line).
     */
    private String toIndentedString(Object o) {
        // A value "a\nb" comes back as "a\n    b", which lines up its later lines under the field
        // label.
        if (o == null) {
            return "null";
        }
        return o.toString().replace("\n", "\n    ");
    }
    
}
