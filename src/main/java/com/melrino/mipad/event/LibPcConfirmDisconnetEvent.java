/*
 * Carries a disconnect confirmation with a request code, an auto-stop flag and a reason. toString
 * quotes the reason; for example, 3, true and "x" give LibPcConfirmDisconnetEvent{reqCode=3,
 * isAutoStop=true, reason='x'}, and a null reason prints as 'null'.
 */
package com.melrino.mipad.event;

//Confirm Disconnet
public class LibPcConfirmDisconnetEvent{
    public int reqCode;
    public boolean isAutoStop;
    public String reason;
    public LibPcConfirmDisconnetEvent(int reqcode,boolean isauto, String reason){
        this.reqCode=reqcode;
        this.isAutoStop=isauto;
        this.reason=reason;
    }

    @Override
    public String toString() {
        return "LibPcConfirmDisconnetEvent{" +
                "reqCode=" + reqCode +
                ", isAutoStop=" + isAutoStop +
                ", reason='" + reason + '\'' +
                '}';
    }
}
