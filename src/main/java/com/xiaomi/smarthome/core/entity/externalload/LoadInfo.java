/*
 * Holds the state of one external load: an int status, the resulting file and a float progress.
 * Each setter returns the same instance, so several values can be set in one chained expression.
 */
package com.xiaomi.smarthome.core.entity.externalload;

import java.io.File;

public class LoadInfo {

    private int           status;
    private File          file;
    private float progress;

    public LoadInfo(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public File getFile() {
        return file;
    }

    /**
     * Returns this rather than void, so a caller can write, for example, new
     * LoadInfo(s).setFile(f).setProgress(0.5f).
     */
    public LoadInfo setStatus(int status) {
        this.status = status;
        return this;
    }

    public LoadInfo setFile(File file) {
        this.file = file;
        return this;
    }

    public float getProgress() {
        return progress;
    }

    public LoadInfo setProgress(float progress) {
        this.progress = progress;
        return this;
    }

    @Override
    public String toString() {
        return "LoadInfo{" +
                "status=" + status +
                ", file=" + file +
                ", progress=" + progress +
                '}';
    }
}
