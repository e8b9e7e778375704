/*
 * An Error subclass that adds no state. Its own CREATOR makes a parcel read back as a CoreError
 * rather than a plain Error.
 */
package com.xiaomi.smarthome.core.server.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.smarthome.core.entity.Error;

/**
 * Error of the core-level callbacks (CoreAsyncCallback, CoreSmartHomeApiParser).
 */
public class CoreError extends Error {

    /**
     * This two-argument form leaves the extra message null.
     */
    public CoreError(int code, String detail) {
        super(code, detail);
    }

    protected CoreError(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CoreError> CREATOR = new Parcelable.Creator<CoreError>() {
        @Override
        public CoreError createFromParcel(Parcel in) {
            return new CoreError(in);
        }

        @Override
        public CoreError[] newArray(int size) {
            return new CoreError[size];
        }
    };
}
