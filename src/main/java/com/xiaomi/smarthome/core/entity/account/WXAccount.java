/*
 * Keeps homeId, extId and serviceToken. They are saved as a three-key JSON string through
 * toPrefJsonStr and restored with buildFromPref, and they travel between processes through Parcel.
 * The accessors, set and toPrefJsonStr are synchronized, so the three values are read and replaced
 * as one unit.
 */
package com.xiaomi.smarthome.core.entity.account;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WXAccount implements Parcelable {
    private String homeId;
    private String extId;
    private String serviceToken;

    public WXAccount() {

    }

    /**
     * The read order homeId, extId, serviceToken must match writeToParcel, or the values land in
     * the wrong fields.
     */
    protected WXAccount(Parcel in) {
        homeId = in.readString();
        extId = in.readString();
        serviceToken = in.readString();
    }

    /**
     * Null, empty or unparsable input gives null. Absent keys read as "", so a stored object
     * without serviceToken still yields an account whose token is empty, not null.
     */
    public static WXAccount buildFromPref(String src) {
        if (TextUtils.isEmpty(src)) {
            return null;
        }
        WXAccount ret = new WXAccount();
        try {
            JSONObject root = new JSONObject(src);
            ret.homeId = root.optString("homeId");
            ret.extId = root.optString("extId");
            ret.serviceToken = root.optString("serviceToken");
            return ret;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Returns "" when the JSON cannot be built. Null fields are omitted by put, so after a round
     * trip through buildFromPref a null becomes "".
     */
    public synchronized String toPrefJsonStr() {
        JSONObject root = new JSONObject();
        String ret = "";
        try {
            root.put("homeId", homeId);
            root.put("extId", extId);
            root.put("serviceToken", serviceToken);
            ret = root.toString();
        } catch (JSONException e) {
        }

        return ret;
    }

    public synchronized String getHomeId() {
        return homeId;
    }

    public synchronized String getExtId() {
        return extId;
    }

    public synchronized String getServiceToken() {
        return serviceToken;
    }

    /**
     * Sets all three under the lock, so a concurrent toPrefJsonStr sees either the old triple or
     * the new one, never a mix.
     */
    public synchronized void set(String homeId, String extId, String serviceToken) {
        this.homeId = homeId;
        this.extId = extId;
        this.serviceToken = serviceToken;
    }


    public static final Creator<WXAccount> CREATOR = new Creator<WXAccount>() {
        @Override
        public WXAccount createFromParcel(Parcel source) {
            return new WXAccount(source);
        }

        @Override
        public WXAccount[] newArray(int size) {
            return new WXAccount[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(homeId);
        dest.writeString(extId);
        dest.writeString(serviceToken);
    }
}
