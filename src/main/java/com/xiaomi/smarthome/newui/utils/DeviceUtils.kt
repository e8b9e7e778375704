/*
 * Reads the "split" object in a device's extra JSON to pick the id that properties are keyed by,
 * and adds helpers for spec urns, virtual IR dids and status text. getSpecDid builds on
 * getParentId and falls back to the device's own did. isIRDevice and getIRDeviceDid share the
 * "_ir" suffix, and hasOnline uses isIRDevice to leave IR entries out.
 */
package com.xiaomi.smarthome.newui.utils

import android.os.Build
import android.text.TextUtils
import android.util.Pair
import com.xiaomi.smarthome.device.Device
import org.json.JSONArray

object DeviceUtils {
    /**
     * 拆分的子设备返回母设备parentId，否则返回设备本身did
     */
    @JvmStatic
    fun getSpecDid(device: Device?): String? {
        // optString returns "" for a missing parentId, so the empty check covers both an absent
        // key and an absent split object. For example, {"split":{"parentId":"p1"}} gives "p1", and
        // no split gives device.did.
        var did = getParentId(device)
        if (TextUtils.isEmpty(did)) {
            did = device?.did
        }
        return did
    }

    /**
     * 获取扩展信息中的moduleId
     */
    @JvmStatic
    fun getEnableModuleId(device: Device?): String? {
        val split = device?.extra?.optJSONObject("split")
        // Returns null only when the device, extra or split is missing; a split without moduleId
        // gives "".
        return split?.optString("moduleId")
    }

    /**
     * 获取子设备的母设备parentId
     */
    @JvmStatic
    fun getParentId(device: Device?): String? {
        val split = device?.extra?.optJSONObject("split")
        return split?.optString("parentId")
    }

    /**
     * 获取母设备的子设备subDids
     */
    @JvmStatic
    fun getSubDids(device: Device?): JSONArray? {
        val split = device?.extra?.optJSONObject("split")
        return split?.optJSONArray("subDids")
    }

    @JvmStatic
    fun toString(device: Device?): String {
        return if (device == null) "null" else device.did + " " + device.model
    }

    /**
     * 获取所有设备的specUrn信息
     */
    @JvmStatic
    fun getUrns(allDevices: Map<String, Device?>): HashSet<String> {
        // Map keys are ignored, and the HashSet collapses devices that share a urn.
        val urns = HashSet<String>()
        for ((_, value) in allDevices) {
            if (value?.specUrn != null) {
                urns.add(value.specUrn)
            }
        }
        return urns
    }

    /**
     * 获取specUrn
     */
    @JvmStatic
    fun getUrn(device: Device?): String? {
        return device?.specUrn
    }

    /**
     * 根据did是否以_ir结尾判断是否为IR设备
     */
    @JvmStatic
    fun isIRDevice(did: String): Boolean {
        if (TextUtils.isEmpty(did)) return false
        return did.endsWith("_ir")
    }

    /**
     * 获取虚拟 IR Device DID
     */
    @JvmStatic
    fun getIRDeviceDid(): String? {
        // Uses the same suffix that isIRDevice tests, so this did is always classed as IR.
        return Build.MODEL + "_ir"
    }

    @JvmStatic
    fun getDeviceStatus(statusRenderData: List<Pair<*, *>?>?): String? {
        if (statusRenderData == null) return null
        val sb = StringBuilder()
        for (data in statusRenderData) {
            // An entry counts only if its second is a non-empty String and its first is null or a
            // String.
            if ((data!!.first == null || data.first is String?) && data.second is String && !TextUtils.isEmpty(data.second as String)) {
                // The `it <= ' '` predicate strips spaces and control characters from both ends.
                val name = (data.first as String?)?.trim { it <= ' ' }
                if (!TextUtils.isEmpty(name)) {
                    sb.append(name).append(" ")
                    sb.append((data.second as String).trim { it <= ' ' })
                } else {
                    // A null or blank name writes only the value, so [("温度","25 "), (null,"on")]
                    // yields "温度 25 on".
                    sb.append((data.second as String?)?.trim { it <= ' ' })
                }
                sb.append(" ")
            }
        }
        // The final trim drops the trailing separator; a list with no usable entries gives "".
        return sb.toString().trim { it <= ' ' }
    }

    @JvmStatic
    fun hasOnline(allDevices: Map<String, Device?>?): Boolean {
        val devices = allDevices?.entries ?: return false
        for (device in devices) {
            if (device.value!!.isOnline) {
                val did = device.value!!.did
                // Online IR entries are skipped, so only a non-IR online device returns true.
                if (!isIRDevice(did)) {
                    return true
                }
            }
        }
        return false
    }
}
