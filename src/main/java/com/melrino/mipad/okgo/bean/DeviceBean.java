/*
 * Public-field device record for Gson; the boxed enableRemoteCtrl stays null when absent, unlike
 * the int fields.
 */
package com.melrino.mipad.okgo.bean;

import com.google.gson.annotations.SerializedName;

public class DeviceBean {
    public Boolean enableRemoteCtrl;
    public String uniqid;
    public String did;
    public String sn;
    public int isOnline;
    public int deviceType;
    public String deviceName;
    @SerializedName("miOpenid")
    public String miOpenid;
}
