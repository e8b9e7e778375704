/*
 * Four nullable Boolean flags; charging alone starts true, the others null.
 */
package com.xiaomi.remotecontrol.entity;

public class PcDetailedInfo {
    public Boolean online;
    public Boolean bound;
    public Boolean charging = true;
    public Boolean enabledRdp;
}
