/*
 * Callback for a device-finding flow that reports success or bind with a device list, or reports
 * failure.
 */
package com.xiaomi.smarthome.domain.poll;

import com.xiaomi.smarthome.device.Device;

import java.util.List;

public interface DeviceFinderCallback {

    void onDeviceConnectionSuccess(List<Device> devices);

    void onDeviceConnectionFailure();

    void onDeviceConnectionBind(List<Device> devices);
}
