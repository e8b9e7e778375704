/*
 * Plain public-field holder for one device property reading; value starts at -1.
 */
package com.xiaomi.mijia.bean;

public class IotResponse {
    public String did;
    public String iid;
    public int value = -1;
    public int code;

    public int siid;
    public int piid;
    public int exe_time;
    public long updateTime;

}
