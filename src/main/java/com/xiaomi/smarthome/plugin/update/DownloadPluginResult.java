/*
 * Parcelable record for plugin download events. It carries a flag from the constants below, an int
 * msg, the model, a list of PluginDownloadTask items and a percent value, all written and read in
 * one fixed order.
 */
package com.xiaomi.smarthome.plugin.update;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.smarthome.core.entity.plugin.PluginDownloadTask;

import java.util.ArrayList;

public class DownloadPluginResult implements Parcelable {
    public int flag;
    public int msg;
    public String model;
    public ArrayList<PluginDownloadTask> task;
    public float percent;

    public static final int SUCCESS_ON_START = 1;
    public static final int SUCCESS_ON_PROGRESS = 3;
    public static final int SUCCESS_ON_SUCCESS = 4;
    public static final int SUCCESS_ON_CANCEL = 6;
    public static final int SUCCESS_ON_DOWNINFO = 7;

    public DownloadPluginResult() {
    }


    /**
     * The field order must mirror writeToParcel. The task list is rebuilt through
     * PluginDownloadTask.CREATOR, and a null list written by writeTypedList reads back as null
     * rather than as an empty list.
     */
    protected DownloadPluginResult(Parcel in) {
        flag = in.readInt();
        msg = in.readInt();
        model = in.readString();
        task = in.createTypedArrayList(PluginDownloadTask.CREATOR);
        percent = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(flag);
        dest.writeInt(msg);
        dest.writeString(model);
        dest.writeTypedList(task);
        dest.writeFloat(percent);
    }

    public static final Creator<DownloadPluginResult> CREATOR = new Creator<DownloadPluginResult>() {
        @Override
        public DownloadPluginResult createFromParcel(Parcel in) {
            return new DownloadPluginResult(in);
        }

        @Override
        public DownloadPluginResult[] newArray(int size) {
            return new DownloadPluginResult[size];
        }
    };
}
