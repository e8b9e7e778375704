/*
 * Filters return the device to keep it, or null to drop it. FILTER_NONE keeps every device.
 * FILTER_SPLITSUB keeps only devices without a parent id. FILTER_SPLITMAIN keeps only devices with
 * no sub dids.
 */
package com.xiaomi.smarthome.device;

import android.text.TextUtils;

import com.xiaomi.smarthome.newui.utils.DeviceUtils;

import org.json.JSONArray;

public interface DeviceFilter {
    DeviceFilter FILTER_NONE = (Device device) -> device;

    Device filter(Device device);

    public DeviceFilter FILTER_SPLITSUB = (Device device) -> {
        if (device == null) {
            return null;
        }
        // Both split filters drop devices with bit 0x10 of comFlag set; for example, 0x13 is
        // dropped and 0x03 is kept.
        if ((device.comFlag & 0x10) == 16) {
            return null;
        }
        if (TextUtils.isEmpty(DeviceUtils.getParentId(device))) {
            return device;
        }
        return null;
    };

    public DeviceFilter FILTER_SPLITMAIN = (Device device) -> {
        if (device == null) {
            return null;
        }
        JSONArray array = DeviceUtils.getSubDids(device);
        if (array == null || array.length() == 0) {
            if ((device.comFlag & 0x10) == 16) {
                return null;
            }
            return device;
        }
        return null;
    };
}
