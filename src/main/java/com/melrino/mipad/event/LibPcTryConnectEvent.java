/*
 * Carries a single int power state, stored unchanged from the constructor.
 */
package com.melrino.mipad.event;

//接收PC下行电源状态
public class LibPcTryConnectEvent{
    public int powerState;
    public LibPcTryConnectEvent(int powerState){
        this.powerState=powerState;
    }
}
