/*
 * Holds one property value with its change time and type, and carries it across processes as a
 * Parcelable. Entries are built with create on the sending side or with the parcel constructor on
 * the receiving side. Only the value and the time are written to and read from the parcel, in that
 * order.
 */
package com.xiaomi.smarthome.state;

import android.os.Parcel;
import android.os.Parcelable;

import com.xiaomi.smarthome.core.server.internal.plugin.util.ParcelUtils;

public class ValueEntry implements Parcelable {
    public long timeIgnore;
    public long requestTime;
    private Object value;
    public Object valueIgnore;
    public long time;
    public byte typeIgnore;
    private byte type;

    private ValueEntry() {

    }

    /**
     * Sets type directly, so requestTime stays 0, unlike when setType is used.
     */
    public static ValueEntry create(byte type, Object value, long time) {
        ValueEntry entry = new ValueEntry();
        entry.setValue(value);
        entry.time = time;
        entry.type = type;
        return entry;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeValue(dest, value);
        dest.writeLong(time);
    }

    /**
     * Reads the value and then the time, mirroring writeToParcel; type is not transferred and
     * stays 0.
     */
    protected ValueEntry(Parcel in) {
        value = ParcelUtils.readValue(in, getClass().getClassLoader());
        time = in.readLong();
    }

    public static final Creator<ValueEntry> CREATOR = new Creator<ValueEntry>() {
        @Override
        public ValueEntry createFromParcel(Parcel in) {
            return new ValueEntry(in);
        }

        @Override
        public ValueEntry[] newArray(int size) {
            return new ValueEntry[size];
        }
    };

    public long getTime() {
        return time;
    }

    /**
     * Also stamps requestTime with the current wall-clock time in milliseconds.
     */
    public void setType(byte type) {
        this.type = type;
        requestTime= System.currentTimeMillis();
    }

    public byte getType() {
        return type;
    }
}
