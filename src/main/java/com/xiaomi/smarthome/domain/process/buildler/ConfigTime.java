/*
 * Holds one mutable time value, an index and a start percentage.
 */
package com.xiaomi.smarthome.domain.process.buildler;

public class ConfigTime {
    public int startPercent = -1;
    public long time;

    public int index;
}
