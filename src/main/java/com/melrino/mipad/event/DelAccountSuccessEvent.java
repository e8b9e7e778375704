/*
 * Immutable event holding one int result; the two constants name its expected values, but the
 * constructor accepts any int.
 */
package com.melrino.mipad.event;

public class DelAccountSuccessEvent {
    public static final int DEL_ACCOUNT_SUCCESS = 0x01;
    public static final int DEL_ACCOUNT_FAIL = 0x02;
    private int result;

    public DelAccountSuccessEvent(int result) {
        this.result = result;
    }

    public int getResult() {
        return result;
    }
}
