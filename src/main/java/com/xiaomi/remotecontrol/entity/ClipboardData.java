/*
 * Holds one string in msg, the field marked @Expose for Gson.
 */
package com.xiaomi.remotecontrol.entity;

import com.google.gson.annotations.Expose;

public class ClipboardData {
    @Expose
    public String msg;

    public ClipboardData(String data){
        msg = data;
    }
}
