/*
 * Holds the user IDs and token strings from a service-token refresh, plus a long timeDiff, so
 * Android can pass them between components as a Parcel.
 */
package com.xiaomi.youpin.login.entity.account;

import android.os.Parcel;
import android.os.Parcelable;

public class RefreshServiceTokenResult implements Parcelable {

    public String userId;
    public String encryptedUserId;

    public String passToken;
    public String serviceToken;
    public String ssecurity;
    public long timeDiff;

    public RefreshServiceTokenResult() {

    }

    /**
     * Must read in the same order writeToParcel writes: userId, encryptedUserId, passToken,
     * serviceToken, ssecurity, then timeDiff; changing either side alone would shift values into
     * the wrong fields.
     */
    protected RefreshServiceTokenResult(Parcel in) {
        userId = in.readString();
        encryptedUserId = in.readString();
        passToken = in.readString();
        serviceToken = in.readString();
        ssecurity = in.readString();
        timeDiff = in.readLong();
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; newArray returns an array of nulls
     * of the given size.
     */
    public static final Creator<RefreshServiceTokenResult> CREATOR = new Creator<RefreshServiceTokenResult>() {
        @Override
        public RefreshServiceTokenResult createFromParcel(Parcel in) {
            return new RefreshServiceTokenResult(in);
        }

        @Override
        public RefreshServiceTokenResult[] newArray(int size) {
            return new RefreshServiceTokenResult[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero, because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null fields are written as null markers and read back as null, so unset tokens survive
        // the round trip.
        dest.writeString(userId);
        dest.writeString(encryptedUserId);
        dest.writeString(passToken);
        dest.writeString(serviceToken);
        dest.writeString(ssecurity);
        dest.writeLong(timeDiff);
    }

}
