/*
 * Holds one sub-device entry (model, mac, did, gwDid, sn, pid) plus a beanType state marker, and
 * travels between Android components as a Parcelable. The Parcel constructor and writeToParcel
 * must handle the fields in the same order. Equality and hashing use the six identity fields but
 * not beanType, so changing a bean's state leaves its identity in sets and maps unchanged.
 */
package com.xiaomi.smarthome.udp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class PlcSubDeviceBean implements Parcelable {

    /**
     * Values for beanType; the public constructor starts every bean at TYPE_CHECKED and
     * setBeanType moves it between these states.
     */
    public static final int TYPE_CHECKED = 1001;
    public static final int TYPE_UNCHECKED = 1002;
    public static final int TYPE_BIND_SUCCESS = 1003;
    public static final int TYPE_BIND_FAILED = 1004;
    public static final int TYPE_CONNECTING = 1005;
    private String model;
    private String mac;
    private String did;
    private String gwDid;
    private String sn;
    private int pid;
    private int beanType;

    public PlcSubDeviceBean(String model, String mac, String did, String gwDid, String sn, int pid) {
        this.beanType = TYPE_CHECKED;
        this.model = model;
        this.mac = mac;
        this.did = did;
        this.gwDid = gwDid;
        this.sn = sn;
        this.pid = pid;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them (five strings, pid, then
     * beanType). The TYPE_CHECKED default is overwritten by the final readInt.
     */
    protected PlcSubDeviceBean(Parcel in) {
        this.beanType = TYPE_CHECKED;
        model = in.readString();
        mac = in.readString();
        did = in.readString();
        gwDid = in.readString();
        sn = in.readString();
        pid = in.readInt();
        beanType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order, or adding a field here without adding it to the Parcel constructor,
        // would shift every later read.
        dest.writeString(model);
        dest.writeString(mac);
        dest.writeString(did);
        dest.writeString(gwDid);
        dest.writeString(sn);
        dest.writeInt(pid);
        dest.writeInt(beanType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PlcSubDeviceBean> CREATOR = new Creator<PlcSubDeviceBean>() {
        @Override
        public PlcSubDeviceBean createFromParcel(Parcel in) {
            return new PlcSubDeviceBean(in);
        }

        @Override
        public PlcSubDeviceBean[] newArray(int size) {
            return new PlcSubDeviceBean[size];
        }
    };

    public int getBeanType() {
        return beanType;
    }

    public void setBeanType(int beanType) {
        this.beanType = beanType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getGwDid() {
        return gwDid;
    }

    public void setGwDid(String gwDid) {
        this.gwDid = gwDid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    /**
     * beanType is left out on purpose of the comparison: a checked and an unchecked bean for the
     * same device are equal, and hashCode matches this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlcSubDeviceBean bean = (PlcSubDeviceBean) o;
        return pid == bean.pid &&
                Objects.equals(model, bean.model) &&
                Objects.equals(mac, bean.mac) &&
                Objects.equals(did, bean.did) &&
                Objects.equals(gwDid, bean.gwDid) &&
                Objects.equals(sn, bean.sn);
    }

    @Override
    public int hashCode() {
        return Objects.hash(model, mac, did, gwDid, sn, pid);
    }
}
