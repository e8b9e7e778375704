/*
 * Carries one flag, stored unchanged, that tells whether the binding already existed.
 */
package com.melrino.mipad.event;

//服务绑定回调
public class ServiceBindedEvent {
    public boolean alreadyBinded;
    public ServiceBindedEvent(boolean isAlreadyBinded){
        alreadyBinded=isAlreadyBinded;
    }
}
