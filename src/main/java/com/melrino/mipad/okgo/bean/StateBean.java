/*
 * Response status made of a numeric code and a description.
 */
package com.melrino.mipad.okgo.bean;

public class StateBean {
    public int code;
    public String description;
}
