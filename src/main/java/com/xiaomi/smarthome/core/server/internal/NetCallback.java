package com.xiaomi.smarthome.core.server.internal;

/**
 * Result of an asynchronous SDK call. onSuccess or onFailure is called once per call; onCache may
 * come before them with a stored result (SmartHomeRc4Api keeps no cache and never calls it). The
 * thread is the one the result arrives on, not the caller's.
 */
public interface NetCallback<R, E> {

    void onSuccess(R result);

    void onFailure(E error);

    void onCache(R result);
}
