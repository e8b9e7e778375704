/*
 * Pairs a device MAC with a deadline held as epoch milliseconds, as toString's Timestamp shows.
 * Instances sort by deadline alone, but equality and hashing use only the MAC.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth;

import java.sql.Timestamp;

public class DisconnectionHolder implements Comparable<DisconnectionHolder> {
    public long deadline;
    public String mac;

    public DisconnectionHolder() {
    }

    public DisconnectionHolder(String mac) {
        this.mac = mac;
    }

    @Override
    public int compareTo(DisconnectionHolder o) {
        return Long.compare(this.deadline, o.deadline);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof DisconnectionHolder)) {
            return false;
        }

        DisconnectionHolder that = (DisconnectionHolder) o;

        return mac != null ? mac.equals(that.mac) : that.mac == null;
    }

    @Override
    public int hashCode() {
        return mac != null ? mac.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "DisconnectionHolder{" +
                "deadline=" + new Timestamp(deadline) +
                ", mac='" + mac + '\'' +
                '}';
    }
}
