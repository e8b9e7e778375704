package com.xiaomi.smarthome.core.server.internal.bluetooth.blecore;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.smarthome.core.entity.net.KeyValuePair;

/**
 * A parameter of a BleNetRequest; the same thing as a cloud-request KeyValuePair, with its own
 * CREATOR so that it unparcels as this type.
 */
public class BleKeyValuePair extends KeyValuePair {

    public BleKeyValuePair(String key, String value) {
        super(key, value);
    }

    protected BleKeyValuePair(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<BleKeyValuePair> CREATOR = new Parcelable.Creator<BleKeyValuePair>() {
        @Override
        public BleKeyValuePair createFromParcel(Parcel in) {
            return new BleKeyValuePair(in);
        }

        @Override
        public BleKeyValuePair[] newArray(int size) {
            return new BleKeyValuePair[size];
        }
    };
}
