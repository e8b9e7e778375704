/*
 * An immutable name/value pair of strings that can cross a binder. The Parcel constructor and
 * writeToParcel must keep the same field order, key then value, so the two change together.
 */
package com.xiaomi.smarthome.core.entity.net;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One request parameter. SmartHomeRc4Api encrypts the value before sending; the key goes out as
 * it is.
 */
public class KeyValuePair implements Parcelable {

    private final String key;
    private final String value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Reads key first, then value, matching writeToParcel; swapping either order would exchange
     * key and value on the receiving side.
     */
    protected KeyValuePair(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<KeyValuePair> CREATOR = new Creator<KeyValuePair>() {
        @Override
        public KeyValuePair createFromParcel(Parcel in) {
            return new KeyValuePair(in);
        }

        @Override
        public KeyValuePair[] newArray(int size) {
            return new KeyValuePair[size];
        }
    };

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    @Override
    public String toString() {
        // For example "data={...}"; a null key or value prints as "null".
        return key + "=" + value;
    }
}
