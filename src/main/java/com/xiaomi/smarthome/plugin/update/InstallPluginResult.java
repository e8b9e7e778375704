/*
 * Parcelable record for an install step, carrying a flag code from the constants below and the
 * model it refers to.
 */
package com.xiaomi.smarthome.plugin.update;

import android.os.Parcel;
import android.os.Parcelable;

public class InstallPluginResult implements Parcelable {
    public int flag;
    public String model;

    public static final int SUCCESS_ON_START = 1;
    public static final int SUCCESS_ON_SUCCESS = 2;
    public static final int SUCCESS_ON_CANCEL = 4;

    public InstallPluginResult() {
    }


    /**
     * Reads flag, then model, matching the write order in writeToParcel.
     */
    protected InstallPluginResult(Parcel in) {
        flag = in.readInt();
        model = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flag);
        dest.writeString(model);
    }

    public static final Creator<InstallPluginResult> CREATOR = new Creator<InstallPluginResult>() {
        @Override
        public InstallPluginResult createFromParcel(Parcel in) {
            return new InstallPluginResult(in);
        }

        @Override
        public InstallPluginResult[] newArray(int size) {
            return new InstallPluginResult[size];
        }
    };
}
