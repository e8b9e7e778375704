/*
 * Wraps clipboard text in msg, which @Expose marks for Gson when exposure filtering is on.
 */
package com.melrino.mipad.data.entity;

import com.google.gson.annotations.Expose;

/**
 * @Description: 剪切板内容
 */
public class ClipboardData {

    @Expose
    public String msg;

    public ClipboardData(String msg){
        this.msg = msg;
    }

}
