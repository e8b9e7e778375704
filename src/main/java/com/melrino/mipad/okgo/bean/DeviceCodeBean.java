/*
 * Plain holder of five public string fields, null until set.
 */
package com.melrino.mipad.okgo.bean;

public class DeviceCodeBean {
    public String cert;
    public String key;
    public String code;
    public String token;
    public String uniqid;
}
