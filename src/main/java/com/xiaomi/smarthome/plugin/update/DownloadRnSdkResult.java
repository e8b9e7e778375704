/*
 * Parcelable status record for the RN SDK steps. Its flags cover success and failure for each of
 * info fetch, download and install, plus a download-progress flag, alongside a text message and a
 * percent.
 */
package com.xiaomi.smarthome.plugin.update;

import android.os.Parcel;
import android.os.Parcelable;

public class DownloadRnSdkResult implements Parcelable {

    public static final int FLAG_ON_DOWNINFO_SUCCESS = 1;
    public static final int FLAG_ON_DOWNINFO_FAILURE = 5;
    public static final int FLAG_ON_DOWNLOAD_PROGRESS = 2;
    public static final int FLAG_ON_DOWNLOAD_SUCCESS = 3;
    public static final int FLAG_ON_DOWNLOAD_FAILURE = 6;
    public static final int FLAG_ON_INSTALL_SUCCESS = 4;
    public static final int FLAG_ON_INSTALL_FAILURE = 7;

    public int flag;
    public String msg;
    public float percent;

    public DownloadRnSdkResult() {

    }

    /**
     * Leaves percent at its default of 0.
     */
    public DownloadRnSdkResult(int flag, String msg) {
        this.flag = flag;
        this.msg = msg;
    }


    /**
     * Reads int, string, then float, in the same order writeToParcel writes them.
     */
    protected DownloadRnSdkResult(Parcel in) {
        flag = in.readInt();
        msg = in.readString();
        percent = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flag);
        dest.writeString(msg);
        dest.writeFloat(percent);
    }

    public static final Creator<DownloadRnSdkResult> CREATOR = new Creator<DownloadRnSdkResult>() {
        @Override
        public DownloadRnSdkResult createFromParcel(Parcel in) {
            return new DownloadRnSdkResult(in);
        }

        @Override
        public DownloadRnSdkResult[] newArray(int size) {
            return new DownloadRnSdkResult[size];
        }
    };
}
