/*
 * Generic envelope carrying a status code, message and a typed result payload.
 */
package com.xiaomi.mijia.bean;

public class IotResponseBean<T> {

    public int code;
    public String message;
    public T result;
}
