/*
 * Net-specific error type that adds no fields of its own. It passes code, description and optional
 * extra data to the parent, and reuses the parent's parcel format for both writing and reading.
 */
package com.xiaomi.smarthome.core.entity.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.smarthome.core.entity.Error;

public class NetError extends Error {

    public NetError(int code, String description) {
        super(code, description);
    }

    public NetError(int code, String description, String extraData) {
        super(code, description, extraData);
    }

    protected NetError(Parcel in) {
        super(in);
    }

    /**
     * Restores a NetError from a parcel through the parent's parcel constructor, so the read order
     * is whatever the parent defines for its writeToParcel.
     */
    public static final Parcelable.Creator<NetError> CREATOR = new Parcelable.Creator<NetError>() {
        @Override
        public NetError createFromParcel(Parcel in) {
            return new NetError(in);
        }

        @Override
        public NetError[] newArray(int size) {
            return new NetError[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
    }
}
