/*
 * Mutable holder for four binding flags and a pad name, read and written through getters and
 * setters and printed by toString.
 */
package com.melrino.mipad.data;

public class DeviceBindingResult {

    boolean bindPcAndPad  = false;
    boolean isPcBinded    = false;
    boolean isPcOnline   = false;
    /**
     * Unlike the other flags this one starts true, so a result that never calls setPcRDPEnable
     * reports RDP as enabled.
     */
    boolean isPcRDPEnable = true;
    /**
     * Starts as an empty string rather than null, so an unset name prints as bindPadName='' in
     * toString; setBindPadName can still store null.
     */
    String  bindPadName  = "";

    public DeviceBindingResult() {
    }

    public boolean isPcBinded() {
        return isPcBinded;
    }

    public void setPcBinded(boolean pcBinded) {
        isPcBinded = pcBinded;
    }

    public boolean isBindPcAndPad() {
        return bindPcAndPad;
    }

    public void setBindPcAndPad(boolean bindPcAndPad) {
        this.bindPcAndPad = bindPcAndPad;
    }

    public boolean isPcOnline() {
        return isPcOnline;
    }

    public void setPcOnline(boolean pcOnline) {
        isPcOnline = pcOnline;
    }

    public boolean isPcRDPEnable() {
        return isPcRDPEnable;
    }

    public void setPcRDPEnable(boolean pcRDPEnable) {
        isPcRDPEnable = pcRDPEnable;
    }

    public String getBindPadName() {
        return bindPadName;
    }

    public void setBindPadName(String bindPadName) {
        this.bindPadName = bindPadName;
    }

    @Override
    public String toString() {
        return "DeviceBindingResult{" + "bindPcAndPad=" + bindPcAndPad + ", "
                + "isPcBinded=" + isPcBinded + ", " + "isPcOnline=" + isPcOnline
                + ", " + "isPcRDPEnable=" + isPcRDPEnable + ", " + "bindPadName='"
                + bindPadName + '\'' + '}';
    }
}
