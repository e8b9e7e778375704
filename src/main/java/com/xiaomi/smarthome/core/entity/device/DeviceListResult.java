/*
 * Wraps a list of Device so it can cross a process boundary. writeTypedList writes each element
 * through its own writeToParcel. The reading constructor rebuilds every element with
 * Device.CREATOR.
 */
package com.xiaomi.smarthome.core.entity.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.smarthome.device.Device;

import java.util.ArrayList;
import java.util.List;

public class DeviceListResult implements Parcelable {
    private List<Device> mList = new ArrayList<>();

    public DeviceListResult() {

    }

    protected DeviceListResult(Parcel in) {
        // createTypedArrayList calls Device.CREATOR for each entry, not a subclass creator. A null
        // list written by writeTypedList comes back as null here.
        mList = in.createTypedArrayList(Device.CREATOR);
    }

    public static final Creator<DeviceListResult> CREATOR = new Creator<DeviceListResult>() {
        @Override
        public DeviceListResult createFromParcel(Parcel in) {
            return new DeviceListResult(in);
        }

        @Override
        public DeviceListResult[] newArray(int size) {
            return new DeviceListResult[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mList);
    }

    /**
     * Returns the stored list itself, not a copy, so changes made by the caller show up in this
     * result and in what is later parceled.
     */
    public synchronized List<Device> getDeviceList() {
        return mList;
    }

    public synchronized void setDeviceList(List<Device> list) {
        mList = list;
    }
}
