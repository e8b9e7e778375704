/*
 * A MiioDevice with no extra state. It parcels through MiioDevice's constructor and overrides
 * setShared to set or clear the value-4 bit of the permit level.
 */
package com.xiaomi.smarthome.core.entity.device;

import android.os.Parcel;

public class MiTVDevice extends MiioDevice {

    protected MiTVDevice(Parcel in) {
        super(in);
    }

    public MiTVDevice() {
        super();
    }

    public static final Creator<MiTVDevice> CREATOR = new Creator<MiTVDevice>() {
        @Override
        public MiTVDevice createFromParcel(Parcel in) {
            return new MiTVDevice(in);
        }

        @Override
        public MiTVDevice[] newArray(int size) {
            return new MiTVDevice[size];
        }
    };

    @Override
    public void setShared(boolean isshared) {
        // bit 4 marks the device as visible to others
        if (isshared) {
            // Only the value-4 bit changes. For example, level 3 becomes 7 when shared, and 7
            // returns to 3 when unshared; the other bits are kept.
            setPermitLevel(getPermitLevel() | 4);
        } else {
            setPermitLevel(getPermitLevel() & (~4));
        }
    }
}
