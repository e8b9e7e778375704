/*
 * Carries a network response across processes as a parcel: the result code, whether it came from
 * cache, and the raw response text. The parcel constructor reads the three fields in exactly the
 * order writeToParcel writes them.
 */
package com.xiaomi.smarthome.core.entity.net;

import android.os.Parcel;
import android.os.Parcelable;

public class NetResult implements Parcelable {

    public int     mCode;
    public boolean mIsCache  = false;
    public String  mResponse;

    protected NetResult(Parcel in) {
        mCode = in.readInt();
        // The boolean travels as one byte, 1 for true and 0 for false, and any nonzero byte reads
        // back as true.
        mIsCache = in.readByte() != 0;
        mResponse = in.readString();
    }

    public NetResult() {
    }

    public static final Creator<NetResult> CREATOR = new Creator<NetResult>() {
        @Override
        public NetResult createFromParcel(Parcel in) {
            return new NetResult(in);
        }

        @Override
        public NetResult[] newArray(int size) {
            return new NetResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeByte((byte) (mIsCache ? 1 : 0));
        dest.writeString(mResponse);
    }

    @Override
    public String toString() {
        return String.format("net Result: isCache = %s,code = %d, response = %s", String.valueOf(mIsCache), mCode, mResponse);
    }

}
