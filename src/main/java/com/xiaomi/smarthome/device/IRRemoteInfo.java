/*
 * Holds one infrared remote's id, name, numeric type and action in public fields, which are set by
 * the four-argument constructor or directly. toString prints all four fields.
 */
package com.xiaomi.smarthome.device;

public class IRRemoteInfo {
    public String mAction;
    public String mId;
    public String mName;
    public int mType;

    public IRRemoteInfo() {
    }

    public IRRemoteInfo(String id, String name, int type, String action) {
        this.mId = id;
        this.mName = name;
        this.mType = type;
        this.mAction = action;
    }

    public String toString() {
        return "IRRemoteInfo:mId=" + this.mId + ",mName=" + this.mName + ",mType=" + this.mType + ",mAction=" + this.mAction;
    }
}
