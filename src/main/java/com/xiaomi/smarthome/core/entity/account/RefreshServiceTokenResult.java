/*
 * A plain holder for five public strings and a long timeDiff, sent between processes as a
 * Parcelable, with no locking and no validation.
 */
package com.xiaomi.smarthome.core.entity.account;

import android.os.Parcel;
import android.os.Parcelable;

public class RefreshServiceTokenResult implements Parcelable {
    public String userId;
    public String cUserId;
    public String passToken;
    public String serviceToken;
    public String ssecurity;
    public long timeDiff;

    public RefreshServiceTokenResult() {

    }

    /**
     * Must read in exactly the order writeToParcel writes: the five strings in declaration order,
     * then the long. Adding a field to only one side shifts every later value.
     */
    protected RefreshServiceTokenResult(Parcel in) {
        userId = in.readString();
        cUserId = in.readString();
        passToken = in.readString();
        serviceToken = in.readString();
        ssecurity = in.readString();
        timeDiff = in.readLong();
    }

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

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(cUserId);
        dest.writeString(passToken);
        dest.writeString(serviceToken);
        dest.writeString(ssecurity);
        dest.writeLong(timeDiff);
    }
}
