package com.melrino.mipad.okgo.bean;

import com.google.gson.annotations.SerializedName;

/**
 * data of the app server's sign-in answers (/api/ssooauth/pad, /api/oauth/callback): the app
 * token used as Authorization, whether the user's accepted privacy version is still current, the
 * maker account's open id, the device random code, the server's account id and the user profile.
 */
public class OauthBean {

    @SerializedName("token")
    public String token;

    /**
     * False when the server holds no agreement for the current privacy version.
     */
    @SerializedName("privacyCheckOk")
    public boolean privacyCheckOk;

    @SerializedName("accessToken")
    public AccessToken accessToken;

    @SerializedName("randomCode")
    public String randomCode;

    @SerializedName("accountId")
    public Integer accountId;

    @SerializedName("userProfile")
    public UserProfile userProfile;

    public static class AccessToken {
        @SerializedName("openId")
        public String openId;
    }

    public static class UserProfile {
        @SerializedName("nickname")
        public String nickname;

        public String getNickname() {
            return nickname;
        }
    }
}
