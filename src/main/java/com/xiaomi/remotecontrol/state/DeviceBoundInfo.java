/*
 * Carries what the server reports about the account's bound PC and tablet, and travels between
 * Android components as a Parcelable. The parcel constructor reads fields in exactly the order
 * writeToParcel writes them: four flags as bytes, then the int padBound, then five strings. Any
 * field that is added or moved must therefore change in both places together. pcReady and
 * kickedOut summarize the flags for callers.
 */
package com.xiaomi.remotecontrol.state;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class DeviceBoundInfo implements Parcelable {

    public static final int PAD_BOUND_UNBOUND = 0;
    public static final int PAD_BOUND_CURRENT = 1;
    /**
     * padBound holds one of these three values: no tablet bound, this tablet bound, or a different
     * tablet bound.
     */
    public static final int PAD_BOUND_OTHER = 2;

    public boolean pcBound;
    public boolean pcOnline;
    /**
     * Defaults to true, unlike the other flags, so a fresh instance never reads as an unplugged
     * PC.
     */
    public boolean pcCharging = true;
    public boolean pcRdpEnabled;
    public int padBound;
    public String boundPadName;
    public String boundPcName;
    public String pcSsid;
    public String sn;
    public String did;

    public DeviceBoundInfo() {
    }

    protected DeviceBoundInfo(Parcel in) {
        pcBound = in.readByte() != 0;
        pcOnline = in.readByte() != 0;
        pcCharging = in.readByte() != 0;
        pcRdpEnabled = in.readByte() != 0;
        padBound = in.readInt();
        boundPadName = in.readString();
        boundPcName = in.readString();
        pcSsid = in.readString();
        sn = in.readString();
        did = in.readString();
    }

    /**
     * True only when all four PC flags hold. Because pcCharging defaults to true, a charging value
     * that was never set does not block this.
     */
    public boolean pcReady() {
        return pcBound && pcOnline && pcCharging && pcRdpEnabled;
    }

    public boolean kickedOut() {
        return padBound == PAD_BOUND_OTHER;
    }

    public static final Creator<DeviceBoundInfo> CREATOR = new Creator<DeviceBoundInfo>() {
        @Override
        public DeviceBoundInfo createFromParcel(Parcel in) {
            return new DeviceBoundInfo(in);
        }

        @Override
        public DeviceBoundInfo[] newArray(int size) {
            return new DeviceBoundInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (pcBound ? 1 : 0));
        dest.writeByte((byte) (pcOnline ? 1 : 0));
        dest.writeByte((byte) (pcCharging ? 1 : 0));
        dest.writeByte((byte) (pcRdpEnabled ? 1 : 0));
        dest.writeInt(padBound);
        dest.writeString(boundPadName);
        dest.writeString(boundPcName);
        dest.writeString(pcSsid);
        dest.writeString(sn);
        dest.writeString(did);
    }

    @NonNull
    @Override
    public String toString() {
        // Lists only the flags and the tablet name; the PC name, SSID, sn and did are left out.
        return "DeviceBoundResult{" +
               "pcBound=" + pcBound +
               ", pcOnline=" + pcOnline +
               ", pcCharging=" + pcCharging +
               ", pcRdpEnabled=" + pcRdpEnabled +
               ", padBound=" + padBound +
               ", boundPadName='" + boundPadName + '\'' +
               '}';
    }
}
