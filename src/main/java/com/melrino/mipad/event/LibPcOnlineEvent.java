/*
 * Carries an int power state and a remote-control flag, both copied unchanged from the
 * constructor.
 */
package com.melrino.mipad.event;

//PC上线
public class LibPcOnlineEvent {
    public int powerState;
    public boolean isRemoteCtrlEnable;
    public LibPcOnlineEvent(int powerState, boolean isremotectrlenable){
        this.powerState=powerState;
        this.isRemoteCtrlEnable=isremotectrlenable;
    }
}
