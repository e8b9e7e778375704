/*
 * Pairs the previous and new DeviceStateManager.DSTATE of one state change, both stored as given
 * in public fields.
 */
package com.melrino.mipad.event;

import com.melrino.mipad.service.DeviceStateManager;

public class LibStageChangedEvent{
    public  DeviceStateManager.DSTATE oldState;
    public  DeviceStateManager.DSTATE newState;
    public LibStageChangedEvent(DeviceStateManager.DSTATE oldState, DeviceStateManager.DSTATE newState){

        this.oldState=oldState;
        this.newState=newState;
    }
}
