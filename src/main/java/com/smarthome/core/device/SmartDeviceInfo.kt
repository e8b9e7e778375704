/*
 * Carries a device's identifiers, token, online state and raw extra data as a Parcelable so it can
 * cross Android parcel boundaries. initFromDevice fills it from a Device. writeToParcel and
 * createFromParcel must handle the fields in the same order, because the parcel holds values by
 * position rather than by name.
 */
package com.smarthome.core.device

import android.os.Parcel
import android.os.Parcelable
import com.xiaomi.smarthome.device.Device

data class SmartDeviceInfo(
    var did: String? = null,
    var name: String? = null,
    var model: String? = null,
    var pid: Int = 0,
    var mac: String? = null,
    var specUrn: String? = null,
    var token: String? = null,
    var desc: String? = null,
    var isOnline: Boolean? = false,
    var extraJson: String? = null
) : Parcelable {

    /**
     * Copies fields from the given device. desc is not assigned here, so it keeps whatever value
     * it already had.
     */
    fun initFromDevice(device: Device) {
        did = device.did
        name = device.name
        model = device.model
        pid = device.pid
        mac = device.mac
        specUrn = device.specUrn
        token = device.token
        isOnline = device.isOnline
        // Stores the text form of the device's extra data rather than the object itself.
        extraJson = device.extra.toString()
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(did)
        parcel.writeString(name)
        parcel.writeString(model)
        parcel.writeInt(pid)
        parcel.writeString(mac)
        parcel.writeString(specUrn)
        parcel.writeString(token)
        parcel.writeString(desc)
        // The nullable Boolean is written as a presence flag followed by a value: true writes 1
        // then 1, false writes 1 then 0, and null writes only 0.
        if (isOnline != null) {
            parcel.writeInt(1)
            parcel.writeInt(if (isOnline == true) 1 else 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeString(extraJson)
    }

    companion object CREATOR : Parcelable.Creator<SmartDeviceInfo> {
        override fun createFromParcel(parcel: Parcel): SmartDeviceInfo =
            SmartDeviceInfo(
                did = parcel.readString(),
                name = parcel.readString(),
                model = parcel.readString(),
                pid = parcel.readInt(),
                mac = parcel.readString(),
                specUrn = parcel.readString(),
                token = parcel.readString(),
                desc = parcel.readString(),
                isOnline = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                extraJson = parcel.readString()
            )

        override fun newArray(size: Int): Array<SmartDeviceInfo?> = arrayOfNulls(size)
    }
}
