/*
 * A count-1 latch carrying a value: exitBlock stores the result and releases threads in await();
 * before that, getResult returns the constructor's value.
 */
package com.xiaomi.smarthome.utils;

import java.util.concurrent.CountDownLatch;

public class CountDownLatchWrapper<T> extends CountDownLatch {

    private static final int COUNT = 1;

    private T mResult;

    public CountDownLatchWrapper(T result) {
        super(COUNT);
        mResult = result;
    }

    public T getResult() {
        return mResult;
    }

    public void exitBlock(T result) {
        mResult = result;
        countDown();
    }
}
