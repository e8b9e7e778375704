/*
 * Generic result callback: a typed value on success, or an error code with optional extra data on
 * failure.
 */
package com.xiaomi.smarthome.domain.callback;

public interface ResponseCallback<T> {
    public void onSuccess(T t);
    public void onFailure(int errorCode);
    public void onFailure(int errorCode, Object data);
}
