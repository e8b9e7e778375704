/*
 * Holds three long counters as public fields with getters; only fileTransferLimit has a setter,
 * and each reads 0 until assigned.
 */
package com.melrino.mipad.data.entity;

public class ClientConfig {

    public long fileTransferLimit;
    public long currentUsage;

    public long dayLimit;

    public long getFileTransferLimit() {
        return fileTransferLimit;
    }

    public long getCurrentUsage() {
        return currentUsage;
    }

    public long getDayLimit() {
        return dayLimit;
    }

    public void setFileTransferLimit(long fileTransferLimit) {
        this.fileTransferLimit = fileTransferLimit;
    }

    @Override
    public String toString() {
        // One-line summary, e.g. ClientConfig{fileTransferLimit=10,currentUsage =2, dayLimit=5}.
        return "ClientConfig{" +
                "fileTransferLimit=" + fileTransferLimit +
                ",currentUsage =" + currentUsage +
                ", dayLimit=" + dayLimit +
                '}';
    }
}
