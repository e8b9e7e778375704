/*
 * Adds a failure overload carrying an integer reason to the device-finder callback.
 */
package com.xiaomi.smarthome.domain.poll;

public interface DeviceFinderCallback2 extends DeviceFinderCallback {

    void onDeviceConnectionFailure(int failReason);

}
