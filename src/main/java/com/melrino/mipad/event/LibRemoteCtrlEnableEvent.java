/*
 * Carries one boolean enable flag, stored unchanged from the constructor.
 */
package com.melrino.mipad.event;

//远控开关返回
public class LibRemoteCtrlEnableEvent {
    public boolean enable;
    public LibRemoteCtrlEnableEvent(boolean en){
        this.enable=en;
    }
}
