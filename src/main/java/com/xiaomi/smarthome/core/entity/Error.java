package com.xiaomi.smarthome.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An error passed between SDK layers: a code, a detail text and an optional extra message. It is
 * Parcelable so that it can cross a binder; subclasses (NetError, PluginError) add no fields and
 * only declare their own CREATOR.
 */
public class Error implements Parcelable {

    private final int mCode;
    private final String mDetail;
    private final String mExtraMsg;

    public Error(int code, String detail) {
        this(code, detail, null);
    }

    public Error(int code, String detail, String extraMsg) {
        mCode = code;
        mDetail = detail;
        mExtraMsg = extraMsg;
    }

    /**
     * Reads what writeToParcel wrote: code, detail, extra message.
     */
    protected Error(Parcel in) {
        mCode = in.readInt();
        mDetail = in.readString();
        mExtraMsg = in.readString();
    }

    public static final Creator<Error> CREATOR = new Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel in) {
            return new Error(in);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };

    public int getCode() {
        return mCode;
    }

    public String getDetail() {
        return mDetail;
    }

    public String getmExtraMsg() {
        return mExtraMsg;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mCode);
        dest.writeString(mDetail);
        dest.writeString(mExtraMsg);
    }

    @Override
    public String toString() {
        return "Error{code=" + mCode + ", detail=" + mDetail
                + (mExtraMsg == null ? "" : ", extra=" + mExtraMsg) + "}";
    }
}
