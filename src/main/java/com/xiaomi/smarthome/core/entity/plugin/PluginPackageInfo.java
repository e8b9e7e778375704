/*
 * Describes a plugin package: ids, path, version, minimum API level, developer, type, platform,
 * package name, supported models and two support flags. The accessors, toLog and the isXxxPlugin
 * checks lock on the instance, so one object can be read and updated from several threads. The
 * getters for path, name and type turn null or empty into "", while platform and the model list
 * are returned as stored. Parceling writes thirteen values in a fixed order that readFromParcel
 * reads back identically, so a change to one must be mirrored in the other.
 */
package com.xiaomi.smarthome.core.entity.plugin;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class PluginPackageInfo implements Parcelable {
    private long    mPluginId;
    private long    mPackageId;
    private boolean mIsSupportWidget;
    private long    mLastModifiedTime;
    private String mPackagePath;
    private int               mVersion;
    private int               mMinApiLevel;
    private long              mDeveloperId;
    private String            mPackageType;
    private String            mPlatform;
    private String            mPackageName;
    private List<String>      mModelList;
    /**
     * Defaults to true for objects built with the no-arg constructor; a parceled copy takes
     * whatever value was written.
     */
    private boolean           mIsSupportAppAV = true;

    public static final Creator<PluginPackageInfo> CREATOR    = new Creator<PluginPackageInfo>() {
        @Override
        public PluginPackageInfo createFromParcel(Parcel in) {
            return new PluginPackageInfo(in);
        }

        @Override
        public PluginPackageInfo[] newArray(int size) {
            return new PluginPackageInfo[size];
        }
    };

    public PluginPackageInfo() {
    }

    public PluginPackageInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * Each getter and setter synchronizes on this, the same monitor used by toLog and the package
     * type checks.
     */
    public synchronized long getPluginId() {
        return mPluginId;
    }

    public synchronized void setPluginId(long pluginId) {
        mPluginId = pluginId;
    }

    public synchronized long getPackageId() {
        return mPackageId;
    }

    public synchronized void setPackageId(long packageId) {
        mPackageId = packageId;
    }

    public synchronized boolean getSupportWidget() {
        return mIsSupportWidget;
    }

    public synchronized void setIsSupportWidget(boolean mIsSupportWidget) {
        this.mIsSupportWidget = mIsSupportWidget;
    }

    public synchronized void setIsSupportAppAV(boolean mIsSupportAppAV) {
        this.mIsSupportAppAV = mIsSupportAppAV;
    }

    public synchronized boolean getIsSupportAppAV() {
        return mIsSupportAppAV;
    }

    public synchronized long getLastModifiedTime() {
        return mLastModifiedTime;
    }

    public synchronized void setLastModifiedTime(long mLastModifiedTime) {
        this.mLastModifiedTime = mLastModifiedTime;
    }

    /**
     * Never returns null: a null or empty path comes back as "".
     */
    public synchronized String getPackagePath() {
        if (TextUtils.isEmpty(mPackagePath)) {
            return "";
        }
        return mPackagePath;
    }

    public synchronized void setPackagePath(String packagePath) {
        mPackagePath = packagePath;
    }

    public synchronized int getVersion() {
        return mVersion;
    }

    public synchronized void setVersion(int version) {
        mVersion = version;
    }

    public synchronized String getPackageName() {
        if (TextUtils.isEmpty(mPackageName)) {
            return "";
        }
        return mPackageName;
    }

    public synchronized void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public synchronized String getPackageType() {
        if (TextUtils.isEmpty(mPackageType)) {
            return "";
        }
        return mPackageType;
    }

    public synchronized void setPackageType(String packageType) {
        mPackageType = packageType;
    }

    public synchronized int getMinApiLevel() {
        return mMinApiLevel;
    }

    public synchronized void setMinApiLevel(int minApiLevel) {
        mMinApiLevel = minApiLevel;
    }

    public synchronized long getDeveloperId() {
        return mDeveloperId;
    }

    public synchronized void setDeveloperId(long developerId) {
        mDeveloperId = developerId;
    }

    /**
     * Unlike the other string getters, this can return null.
     */
    public synchronized String getPlatform() {
        return mPlatform;
    }

    public synchronized void setPlatform(String platform) {
        this.mPlatform = platform;
    }

    /**
     * Returns the stored list itself, so a caller's changes affect this object without holding its
     * lock. The field is null until it is set or read from a parcel.
     */
    public synchronized List<String> getModelList() {
        return mModelList;
    }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public synchronized void setModelList(List<String> modelList) {
        this.mModelList = modelList;
    }

    /**
     * Case-insensitive match, so "APK" or "Apk" also count. A null or empty type gives false.
     */
    public boolean isApkPlugin() {
        synchronized (this) {
            return !TextUtils.isEmpty(mPackageType)
                    && mPackageType.equalsIgnoreCase("apk");
        }
    }

    public boolean isH5Plugin() {
        synchronized (this) {
            return !TextUtils.isEmpty(mPackageType)
                    && mPackageType.equalsIgnoreCase("h5");
        }
    }

    public boolean isMpkPlugin() {
        synchronized (this) {
            return !TextUtils.isEmpty(mPackageType)
                    && mPackageType.equalsIgnoreCase("mpk");
        }
    }

    public boolean isRNPlugin() {
        synchronized (this) {
            return !TextUtils.isEmpty(mPackageType)
                    && mPackageType.equalsIgnoreCase("rn");
        }
    }

    /**
     * Builds a one-line dump of all fields for logging. Unlike the getters, it prints null strings
     * as "null".
     */
    public synchronized  String toLog() {
        StringBuilder builder = new StringBuilder("PluginPackageInfo[");
        builder.append("pluginId:").append(mPluginId).append(" packageId:").append(mPackageId)
                .append(" packagePath:").append(mPackagePath).append(" version:").append(mVersion).append(" minApiLevel:")
                .append(mMinApiLevel).append(" developerId:").append(mDeveloperId).append(" packageType:").append(mPackageType)
                .append(" platform:").append(mPlatform).append(" packageName:").append(mPackageName).append(" modelList:")
                .append(mModelList).append(" packageLastModified").append(mLastModifiedTime).append(" mIsSupportWidget")
                .append(mIsSupportWidget).append(" mIsSupportAppAV").append(mIsSupportAppAV).append(" ]");
        return builder.toString();
    }

    /**
     * Writes null as "", so the reader gets an empty string rather than null for type, platform
     * and name. The path is written directly and can come back null.
     */
    void writeString(String str, Parcel out) {
        if(str == null) {
           out.writeString("");
        } else {
           out.writeString(str);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mPluginId);
        out.writeLong(mPackageId);
        out.writeString(mPackagePath);
        out.writeInt(mVersion);
        out.writeInt(mMinApiLevel);
        out.writeLong(mDeveloperId);
        writeString(mPackageType,out);
        writeString(mPlatform,out);
        writeString(mPackageName,out);
        // Replaces a null model list with an empty one before writing. This changes the stored
        // field as a side effect, and a parceled copy always gets a non-null list.
        if (mModelList == null) {
            mModelList = new ArrayList<>();
        }
        out.writeStringList(mModelList);
        // Booleans are written as ints, 1 or 0, and read back as true for any nonzero value.
        out.writeInt(mIsSupportWidget ? 1 : 0);
        out.writeInt(mIsSupportAppAV ? 1 :0);
        out.writeLong(mLastModifiedTime);
    }

    /**
     * Must read the same types in the same order as writeToParcel writes them. The model list is
     * freshly allocated because readStringList fills an existing list.
     */
    void readFromParcel(Parcel source) {
        this.mPluginId = source.readLong();
        this.mPackageId = source.readLong();
        this.mPackagePath = source.readString();
        this.mVersion = source.readInt();
        this.mMinApiLevel = source.readInt();
        this.mDeveloperId = source.readLong();
        this.mPackageType = source.readString();
        this.mPlatform = source.readString();
        this.mPackageName = source.readString();
        this.mModelList = new ArrayList<String>();
        source.readStringList(mModelList);
        this.mIsSupportWidget = source.readInt() != 0;
        this.mIsSupportAppAV = source.readInt() != 0;
        this.mLastModifiedTime = source.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
