/*
 * Carries two string identifiers as public fields, which can also be set and read through the
 * accessors.
 */
package com.melrino.mipad.data.entity;

public class WakupResult {
    public String notificationId;
    public String trackingId;

    public String getNotificationId() {
        return notificationId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public void setNotificationId(String notificationId) {
        this.notificationId = notificationId;
    }

    public void setTrackingId(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so an unset field prints as
        // notificationId='null'.
        return "WakupResult{" +
                "notificationId='" + notificationId + '\'' +
                ", trackingId='" + trackingId + '\'' +
                '}';
    }
}
