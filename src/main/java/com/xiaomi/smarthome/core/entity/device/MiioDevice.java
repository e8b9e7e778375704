/*
 * Extends Device with a factory flag. The flag is appended to the parcel after all of Device's
 * fields as an int, 1 or 0, and read back in the same position. The flag's accessors are
 * synchronized.
 */
package com.xiaomi.smarthome.core.entity.device;

import android.os.Parcel;

import com.xiaomi.smarthome.device.Device;

public class MiioDevice extends Device {
    private boolean mIsFactory = false;

    /**
     * super(in) must consume Device's fields before the trailing int is read. Only 1 maps to true;
     * any other int gives false.
     */
    protected MiioDevice(Parcel in) {
        super(in);
        mIsFactory = in.readInt() == 1 ? true : false;
    }

    public MiioDevice() {
        super();
    }

    public MiioDevice(String did, String model) {
        super(did, model);
    }

    public static final Creator<MiioDevice> CREATOR = new Creator<MiioDevice>() {
        @Override
        public MiioDevice createFromParcel(Parcel in) {
            return new MiioDevice(in);
        }

        @Override
        public MiioDevice[] newArray(int size) {
            return new MiioDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Device's fields are written first so that the flag sits last, where the Parcel
        // constructor expects it.
        super.writeToParcel(dest, flags);
        int val = mIsFactory ? 1 : 0;
        dest.writeInt(val);
    }

    public synchronized boolean isFactory() {
        return mIsFactory;
    }

    /**
     * Sets the flag to the given value instead of inverting it.
     */
    public synchronized void toggleFactory(boolean isFactory) {
        mIsFactory = isFactory;
    }
}
