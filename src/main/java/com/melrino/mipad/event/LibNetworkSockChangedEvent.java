/*
 * Holds a type code and message in package-private fields, readable only inside this package.
 */
package com.melrino.mipad.event;

// 网络或SOCK改变
public class LibNetworkSockChangedEvent{
    int type;
    String message;
    public LibNetworkSockChangedEvent(int type, String msg){
        this.type=type;
        this.message=msg;
    }
}
