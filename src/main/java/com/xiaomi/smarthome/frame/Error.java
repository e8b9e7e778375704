package com.xiaomi.smarthome.frame;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Error type of the frame-level callbacks (AsyncCallback, SmartHomeApiParser); same content as
 * the core error it extends.
 */
public class Error extends com.xiaomi.smarthome.core.entity.Error {

    public Error(int code, String detail) {
        super(code, detail);
    }

    public Error(int code, String detail, String extraMsg) {
        super(code, detail, extraMsg);
    }

    protected Error(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {
        @Override
        public Error createFromParcel(Parcel in) {
            return new Error(in);
        }

        @Override
        public Error[] newArray(int size) {
            return new Error[size];
        }
    };
}
