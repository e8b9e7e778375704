/*
 * Holds a user id and an access token, stored in preferences as a two-key JSON string built by
 * toPrefJsonStr and parsed back by buildFromPref, and passed between processes as a Parcelable.
 * The getters, setAccountInfo and toPrefJsonStr lock on the instance, so the pair is always read
 * or replaced together. The parcel path takes no lock.
 */
package com.xiaomi.smarthome.core.entity.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthAccount implements Parcelable {
    private String userId;
    private String accessToken;

    public OAuthAccount() {

    }

    /**
     * Reads the fields in the order writeToParcel writes them, userId then accessToken; changing
     * one order without the other swaps the two values.
     */
    protected OAuthAccount(Parcel in) {
        userId = in.readString();
        accessToken = in.readString();
    }

    public static final Creator<OAuthAccount> CREATOR = new Creator<OAuthAccount>() {
        @Override
        public OAuthAccount createFromParcel(Parcel in) {
            return new OAuthAccount(in);
        }

        @Override
        public OAuthAccount[] newArray(int size) {
            return new OAuthAccount[size];
        }
    };

    /**
     * Returns null for null or empty input and for malformed JSON. A missing key becomes ""
     * through optString, so "{}" gives an account with both fields empty.
     */
    public static OAuthAccount buildFromPref(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        OAuthAccount oAuthAccount = new OAuthAccount();
        try {
            JSONObject root = new JSONObject(jsonStr);
            oAuthAccount.userId = root.optString("userId");
            oAuthAccount.accessToken = root.optString("accessToken");
            return oAuthAccount;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Yields "" if building the JSON fails. JSONObject.put with a null value drops the key, so a
     * null field is left out and comes back as "" after buildFromPref.
     */
    public synchronized String toPrefJsonStr() {
        JSONObject root = new JSONObject();
        String ret = "";
        try {
            root.put("userId", userId);
            root.put("accessToken", accessToken);
            ret = root.toString();
        } catch (JSONException e) {
        }
        return ret;
    }

    public synchronized void setAccountInfo(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized String getAccessToken() {
        return accessToken;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(accessToken);
    }
}
