/*
 * Parcelable result record that pairs an int flag, with the codes declared below, and a free-text
 * detail, so a debug-package download or install outcome can be passed through a Parcel.
 */
package com.xiaomi.smarthome.plugin.update;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadPluginDebugPackageResult implements Parcelable {
    public int flag;
    public String detail;

    public static final int SUCCESS_ON_DOWNLOAD_SUCCESS = 1, SUCCESS_ON_DOWNLOAD_FAILURE = 2;
    public static final int SUCCESS_ON_INSTALL_SUCCESS = 3, SUCCESS_ON_INSTALL_FAILURE = 4;

    public DownloadPluginDebugPackageResult() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them, int then string; changing
     * one side without the other corrupts every field that follows.
     */
    protected DownloadPluginDebugPackageResult(Parcel in) {
        flag = in.readInt();
        detail = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flag);
        dest.writeString(detail);
    }

    public static final Creator<DownloadPluginDebugPackageResult> CREATOR = new Creator<DownloadPluginDebugPackageResult>() {
        @Override
        public DownloadPluginDebugPackageResult createFromParcel(Parcel in) {
            return new DownloadPluginDebugPackageResult(in);
        }

        @Override
        public DownloadPluginDebugPackageResult[] newArray(int size) {
            return new DownloadPluginDebugPackageResult[size];
        }
    };
}
