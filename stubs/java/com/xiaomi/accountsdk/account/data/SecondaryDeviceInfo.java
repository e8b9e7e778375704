/* Stand-in for the maker's account SDK (sign-in service, not served): a local account store, only the members this app calls. */
package com.xiaomi.accountsdk.account.data;

/**
 * A device that asks to be signed in through this one. The stand-in has no such login, so the
 * class only carries the device's identity for the exception it answers with.
 */
public class SecondaryDeviceInfo {

    public final String deviceId;
    public final String deviceName;

    public SecondaryDeviceInfo(String deviceId, String deviceName) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
    }

    @Override
    public String toString() {
        return "SecondaryDeviceInfo{deviceId=" + deviceId + ", deviceName=" + deviceName + "}";
    }
}
