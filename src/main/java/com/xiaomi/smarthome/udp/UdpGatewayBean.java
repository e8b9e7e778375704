/*
 * Describes one gateway found by a UDP discovery reply: model, mac, did, bind and Ethernet flags,
 * a stamp string and the sender's IP, plus the time it was found. Two beans count as the same
 * gateway when model and did match, so a repeated reply from one device can replace the earlier
 * entry in a hash-based collection. The object is a Parcelable, with the Parcel constructor
 * reading fields in the order writeToParcel writes them.
 */
package com.xiaomi.smarthome.udp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class UdpGatewayBean implements Parcelable {
    private String model;
    private String mac;
    private boolean ethType;
    private boolean bindStatus;
    private String did;
    private String stamp;
    private String remoteIp;
    private long findTime;
    /**
     * Not set by either constructor; it is filled only through setSn.
     */
    private String sn;

    public UdpGatewayBean(String model, String mac, boolean ethType, boolean bindStatus, String did,
                          String stamp, String remoteIp) {
        this.model = model;
        this.mac = mac;
        this.ethType = ethType;
        this.bindStatus = bindStatus;
        this.did = did;
        this.stamp = stamp;
        this.remoteIp = remoteIp;
        // Discovery time in wall-clock milliseconds, taken when the object is built; the Parcel
        // constructor restores the written value instead of taking a new one.
        this.findTime = System.currentTimeMillis();
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public long getFindTime() {
        return findTime;
    }

    public void setFindTime(long findTime) {
        this.findTime = findTime;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public boolean isEthType() {
        return ethType;
    }

    public void setEthType(boolean ethType) {
        this.ethType = ethType;
    }

    public boolean isBindStatus() {
        return bindStatus;
    }

    public void setBindStatus(boolean bindStatus) {
        this.bindStatus = bindStatus;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getStamp() {
        return stamp;
    }

    public void setStamp(String stamp) {
        this.stamp = stamp;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    /**
     * Only model and did are compared, so beans that differ in mac, remoteIp, stamp or findTime
     * are still equal; hashCode hashes the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UdpGatewayBean that = (UdpGatewayBean) o;
        return  Objects.equals(model, that.model) &&
                Objects.equals(did, that.did);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model, did);
    }

    /**
     * Booleans are written as one byte each, 1 for true and 0 for false; the order here must match
     * the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.model);
        dest.writeString(this.mac);
        dest.writeByte(ethType ? (byte) 1 : (byte) 0);
        dest.writeByte(bindStatus ? (byte) 1 : (byte) 0);
        dest.writeString(this.did);
        dest.writeString(this.stamp);
        dest.writeString(this.remoteIp);
        dest.writeLong(this.findTime);
    }

    public UdpGatewayBean(Parcel in) {
        this.model = in.readString();
        this.mac = in.readString();
        // Any nonzero byte reads back as true.
        this.ethType = in.readByte() != 0;
        this.bindStatus = in.readByte() != 0;
        this.did = in.readString();
        this.stamp = in.readString();
        this.remoteIp = in.readString();
        this.findTime = in.readLong();
    }

    public static final Parcelable.Creator<UdpGatewayBean> CREATOR =
            new Parcelable.Creator<UdpGatewayBean>() {
                @Override
                public UdpGatewayBean createFromParcel(Parcel source) {
                    return new UdpGatewayBean(source);
                }

                @Override
                public UdpGatewayBean[] newArray(int size) {
                    return new UdpGatewayBean[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        return "UdpGatewayBean{" +
                "model='" + model + '\'' +
                ", mac='" + mac + '\'' +
                ", ethType=" + ethType +
                ", bindStatus=" + bindStatus +
                ", did='" + did + '\'' +
                ", stamp='" + stamp + '\'' +
                ", remoteIp='" + remoteIp + '\'' +
                ", findTime=" + findTime +
                ", sn='" + sn + '\'' +
                '}';
    }
}
