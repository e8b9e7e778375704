/*
 * Carries an int count of decode timeouts, stored unchanged from the constructor.
 */
package com.melrino.mipad.event;

//解码超时
public class LibDecodeTimeoutEvent {
    public int timeoutCount;
    public LibDecodeTimeoutEvent(int count){
        timeoutCount=count;
    }
}
