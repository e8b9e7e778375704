/*
 * Describes a media setup: video and audio codec bytes, a list of Monitor entries each with an id,
 * name, size and rotate code, a separate list of name strings, and currentMonitor, an index into
 * monitors. Both monitor getters resolve indexes through List.get, and Monitor.getRotation turns
 * the rotate code into degrees. equals, hashCode and toString cover every field, nested Monitor
 * values included.
 */
package com.xiaomi.remotecontrol.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class MediaInfo {

    public byte videoCodec;
    public List<Monitor> monitors = new ArrayList<Monitor>();
    public List<String> monitorNames = new ArrayList<String>();
    /**
     * Index into monitors, not a Monitor id; getCurrentMonitor reads it.
     */
    public int currentMonitor;
    public byte audioCodec;

    public Monitor getMonitor(int idx) {
        // Returns null only for an empty list; any other out-of-range index still throws
        // IndexOutOfBoundsException from List.get.
        if (monitors.isEmpty()) {
            return null;
        }
        return monitors.get(idx);
    }

    public Monitor getCurrentMonitor(){
        // Unlike getMonitor, an empty list throws here, so currentMonitor must lie in 0..size-1.
        return monitors.get(currentMonitor);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MediaInfo mediaInfo = (MediaInfo) o;
        // List equality is order-sensitive and uses Monitor.equals, so the same monitors in
        // another order make two objects unequal.
        return videoCodec == mediaInfo.videoCodec && currentMonitor == mediaInfo.currentMonitor && audioCodec == mediaInfo.audioCodec && Objects.equals(monitors, mediaInfo.monitors) && Objects.equals(monitorNames, mediaInfo.monitorNames);
    }

    @Override
    public int hashCode() {
        return Objects.hash(videoCodec, monitors, monitorNames, currentMonitor, audioCodec);
    }

    @Override
    public String toString() {
        return "MediaInfo{" +
                "videoCodec=" + videoCodec +
                ", monitors=" + monitors +
                ", monitorNames=" + monitorNames +
                ", currentMonitor=" + currentMonitor +
                ", audioCodec=" + audioCodec +
                '}';
    }

    public static class Monitor {
        public int id;
        public String name;
        public int width, height;
        public int rotate;

        public Monitor(int id, String name, int width, int height, int rotate) {
            this.id = id;
            this.name = name;
            this.width = width;
            this.height = height;
            this.rotate = rotate;
        }

        public float getRotation() {
            // Codes 4, 3 and 2 give 90, 180 and 270 degrees and any other value gives 0; for
            // example rotate 3 returns 180f.
            switch (rotate) {
                case 4: return 90f;
                case 3: return 180f;
                case 2: return 270f;
                default: return 0f;
            }
        }

        @Override
        public String toString() {
            return "Monitor{" +
                    "id=" + id +
                    ", name='" + name + '\'' +
                    ", width=" + width +
                    ", height=" + height +
                    ", rotate=" + rotate +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Monitor monitor = (Monitor) o;
            return id == monitor.id && width == monitor.width && height == monitor.height && Objects.equals(name, monitor.name) && rotate == monitor.rotate;
        }

        @Override
        public int hashCode() {
            return Objects.hash(id, name, width, height, rotate);
        }
    }

}
