/*
 * Wraps a single WakupResult in the field result; toString prints it through the result's own
 * toString, or prints "null" when it is unset.
 */
package com.melrino.mipad.data.entity;

public class WakeupResponse {
    public WakupResult result;

    public WakupResult getResult() {
        return result;
    }

    public void setResult(WakupResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "WakeupResponse{" +
                "result=" + result +
                '}';
    }
}
