/*
 * Describes one plugin package download so it can be passed between processes as a Parcelable. The
 * Parcel constructor and writeToParcel handle the eight fields in the same fixed order: long, int,
 * string, string, int, string, long, int. Adding or reordering a field must change both methods
 * together, or later fields are read from the wrong bytes. copyTo fills an existing task field by
 * field.
 */
package com.xiaomi.smarthome.core.entity.plugin;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Plugin下载参数
 */
public class PluginDownloadTask implements Parcelable {

    //packageId
    public      long   mPackageId;
    //下载任务id
    public      int    mTaskId;
    //包类型（apk，h5，mpk等）
    public      String mPackageType;
    //插件型号
    public      String mModel;
    //插件版本
    public      int    mVersion;
    //包改动日志
    public      String mChangeLog;
    //插件Id
    public      long   mPluginId;
    //是否开发者模式插件
    public      int    mDevMode;

    public PluginDownloadTask() {
    }

    /**
     * Reads packageId, taskId, packageType, model, version, changeLog, pluginId, devMode, matching
     * the write order below.
     */
    protected PluginDownloadTask(Parcel in) {
        mPackageId = in.readLong();
        mTaskId = in.readInt();
        mPackageType = in.readString();
        mModel = in.readString();
        mVersion = in.readInt();
        mChangeLog = in.readString();
        mPluginId = in.readLong();
        mDevMode = in.readInt();
    }

    public static final Creator<PluginDownloadTask> CREATOR = new Creator<PluginDownloadTask>() {
        @Override
        public PluginDownloadTask createFromParcel(Parcel in) {
            return new PluginDownloadTask(in);
        }

        @Override
        public PluginDownloadTask[] newArray(int size) {
            return new PluginDownloadTask[size];
        }
    };

    public long getPackageId() {
        return mPackageId;
    }

    public int getTaskId() {
        return mTaskId;
    }

    public String getPackageType() {
        return mPackageType;
    }

    public long getPluginId() {
        return mPluginId;
    }

    /**
     * Overwrites every field of the given task with this task's values. String fields end up
     * referring to the same immutable strings, and a null target throws NullPointerException.
     */
    public void copyTo(PluginDownloadTask task) {
        task.mPackageId = this.mPackageId;
        task.mTaskId = this.mTaskId;
        task.mPackageType = this.mPackageType;
        task.mModel = this.mModel;
        task.mVersion = this.mVersion;
        task.mChangeLog = this.mChangeLog;
        task.mPluginId = this.mPluginId;
        task.mDevMode = this.mDevMode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mPackageId);
        dest.writeInt(mTaskId);
        dest.writeString(mPackageType);
        dest.writeString(mModel);
        dest.writeInt(mVersion);
        dest.writeString(mChangeLog);
        dest.writeLong(mPluginId);
        dest.writeInt(mDevMode);
    }
}
