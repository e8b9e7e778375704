/*
 * Runs Bluetooth secure binding and connecting for PSK-type devices on top of
 * BleSecureConnectManager, with one set of connection options for both. startBindBleDevice first
 * checks the device with isPSKDevice, then starts a bind and keeps the returned handler so
 * stopBindBleStandardDevice can cancel it. blePSKConnect writes the product id and token into
 * BluetoothCache, keyed by MAC, before starting an authenticated connect. Results come back
 * through the four stages of IBleConnectResponse, and the bind path also logs each one.
 * getBindDeviceDid and getBindDeviceToken read values that BluetoothCache holds for a MAC.
 */
package com.smarthome.core.bleconnect

import android.os.Bundle
import android.os.RemoteException
import android.text.TextUtils
import com.smarthome.core.modelconfig.PluginDeviceInfo
import com.smarthome.core.modelconfig.PluginDeviceManager
import com.smarthome.core.scan.SDKBleDevice
import com.xiaomi.smarthome.core.server.internal.bluetooth.model.BluetoothCache
import com.xiaomi.smarthome.core.server.internal.bluetooth.recognizer.beacon.MiotBleAdvPacket
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.BleSecureConnectManager
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.ISecureConnectHandler
import com.xiaomi.smarthome.core.server.internal.bluetooth.security.SecureConnectOptions
import com.xiaomi.smarthome.frame.log.BluetoothMyLogger
import com.xiaomi.smarthome.library.bluetooth.BleConnectOptions
import com.xiaomi.smarthome.library.bluetooth.IBleSecureConnectResponse
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothLog

object BleDeviceConnectManager {
    /**
     * Holds only the handler from the latest bind; a new bind overwrites it, and blePSKConnect
     * never stores its handler, so only the most recent bind can be cancelled.
     */
    private var mBleSecurityLauncher: ISecureConnectHandler? = null
    /**
     * Used by both bind and connect; because it is a public var, replacing it changes the options
     * for every later call.
     */
    var mBleConnectOption  : BleConnectOptions
    const val TAG = "smartCoreTest"

    init {
        // One connect retry with a connect timeout of 31000, and two service discovery retries
        // with a timeout of 15 * 1000 = 15000, in whatever unit the builder uses.
        mBleConnectOption = BleConnectOptions.Builder()
            .setConnectRetry(1) //重试次数配置
            .setConnectTimeout(31000) //连接超时配置
            .setServiceDiscoverRetry(2)
            .setServiceDiscoverTimeout(15 * 1000)
            .build()
    }

    /**
     * 停止绑定
     */
    @Throws(RemoteException::class)
    fun stopBindBleStandardDevice() {
        // Does nothing when no bind has been started.
        if (mBleSecurityLauncher != null) {
            mBleSecurityLauncher!!.cancel()
        }
    }

    /**
     * 获取绑定设备的did值
     */
    fun getBindDeviceDid(mac: String): String {
        return BluetoothCache.getPropDid(mac)
    }

    /**
     * 获取绑定设备的 deviceToken
     */
    fun getBindDeviceToken(mac: String): String {
        return BluetoothCache.getPropToken(mac)
    }


    fun startBindBleDevice(device: SDKBleDevice, callback: IBleConnectResponse?) {
        // A non-PSK device only gets an error log; the callback is never invoked, so the caller
        // receives no response at all.
        if (isPSKDevice(device)) {
            BluetoothMyLogger.v(String.format("%s Start blePSKAuthBind", TAG))
            // Wraps the shared connect options; the null check below only changes the log text.
            val options = SecureConnectOptions.Builder()
                .setConnectOptions(mBleConnectOption)
                .build()
            BluetoothMyLogger.d(
                String.format(
                    "BluetoothHelper blePSKAuthBind model = %s, connectionOptions %s",
                    device.model,
                    if (options == null) {
                        null
                    } else {
                        options!!.toString()
                    }
                )
            )
            // This reference is what stopBindBleStandardDevice cancels, so starting another bind
            // before this one ends replaces it.
            mBleSecurityLauncher =
                BleSecureConnectManager.blePSKAuthBind(device.mac, options, object :
                    IBleSecureConnectResponse {
                    override fun onConnectResponse(code: Int, args: Bundle?) {
                        // The callback runs first, inside the try, so an exception thrown by the
                        // caller's code is caught and printed here instead of reaching
                        // BleSecureConnectManager, and the log line after it is skipped.
                        try {
                            callback?.onConnectResponse(code, args)
                            BluetoothMyLogger.d(
                                String.format(
                                    "BluetoothHelper blePSKAuthBind onConnectResponse code %d, bundle %s",
                                    code,
                                    if (args == null) {
                                        null
                                    } else {
                                        args!!.toString()
                                    }
                                ))
                        } catch (e : Throwable){
                            e.printStackTrace()
                        }
                    }

                    override fun onAuthResponse(code: Int, args: Bundle?) {
                        try {
                            callback?.onAuthResponse(code, args)
                            BluetoothMyLogger.d(
                                String.format(
                                    "BluetoothHelper blePSKAuthBind onAuthResponse code %d, bundle %s",
                                    code,
                                    if (args == null) {
                                        null
                                    } else {
                                        args!!.toString()
                                    }
                                ))
                        } catch (e: Throwable) {
                            // The other three stages swallow errors the same way but report them
                            // through BluetoothLog.e instead of printing the stack trace.
                            BluetoothLog.e(e)
                        }
                    }

                    override fun onBindResponse(code: Int, args: Bundle?) {
                        try {
                            callback?.onBindResponse(code, args)
                            BluetoothMyLogger.d(
                                String.format(
                                    "BluetoothHelper blePSKAuthBind onBindResponse code %d, bundle %s",
                                    code,
                                    if (args == null) {
                                        null
                                    } else {
                                        args!!.toString()
                                    }
                                )
                            )
                        } catch (e: Throwable) {
                            BluetoothLog.e(e)
                        }
                    }

                    override fun onLastResponse(code: Int, args: Bundle?) {
                        try {
                            callback?.onLastResponse(code, args)
                            BluetoothMyLogger.d(
                                String.format(
                                    "BluetoothHelper blePSKAuthBind onLastResponse code %d, bundle %s",
                                    code,
                                    if (args == null) {
                                        null
                                    } else {
                                        args!!.toString()
                                    }
                                )
                            )
                        } catch (e: Throwable) {
                            BluetoothLog.e(e)
                        }
                    }
                })
        } else {
            BluetoothMyLogger.e("device is not support PSK")
        }
    }

    /**
     * 是否是PSK设备
     */
    private fun isPSKDevice(mDevice: SDKBleDevice): Boolean {
        //先查看插件配置的安全芯片类型，不是PSK再用蓝牙包的authMode判断
        val pluginInfo: PluginDeviceInfo? = PluginDeviceManager.getInstance().getPluginInfo(mDevice.model)
        BluetoothMyLogger.v("pluginRecord=$pluginInfo")
        // With no plugin record the device counts as non-PSK, even if its advertisement would pass
        // the authMode check below.
        if (pluginInfo == null) {
            return false
        }
        BluetoothMyLogger.v("mDevice.model=" + mDevice.model + ", getBluetoothSecurityChip=" + pluginInfo.getBluetoothSecurityChip())
        // A plugin security chip value of 2 is enough on its own; for example, chip 2 with no
        // advertisement packet still returns true.
        if (pluginInfo.getBluetoothSecurityChip() == 2) {
            return true
        }
        // Otherwise the advertisement decides: a missing packet or frame control gives false, and
        // only authMode 3 gives true.
        val mPacket: MiotBleAdvPacket = mDevice.mPacket ?: return false
        return  mPacket.frameControl != null && mPacket.frameControl.authMode == 3

    }

    fun blePSKConnect(
        mac: String,
        token: String,
        pid: Int,
        callback: IBleConnectResponse?
    ) {
        // Rejects an empty mac or token and a non-positive pid by sending only onLastResponse with
        // -1 and a null bundle; for example, pid 0 ends here and no other stage fires.
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(token) || pid <= 0) {
            callback?.onLastResponse(-1, null)
            return
        }
        //先设置pid和token,然后再用psk authconnect
        BluetoothCache.setPropProductId(mac, pid)
        BluetoothCache.setPropToken(mac, token)

        // Built after the cache writes above, so the product id and token are already stored for
        // this MAC when the connect starts.
        val options = SecureConnectOptions.Builder()
                .setConnectOptions(mBleConnectOption)
                .build()
        // The returned handler is discarded, so stopBindBleStandardDevice cannot cancel this
        // connect; unlike the bind path, each stage is passed straight through with no logging and
        // no exception catching.
        BleSecureConnectManager.blePSKAuthConnect(mac, options, object : IBleSecureConnectResponse {
            override fun onConnectResponse(code: Int, args: Bundle?) {
                callback?.onConnectResponse(code, args)
            }

            override fun onAuthResponse(code: Int, args: Bundle?) {
                callback?.onAuthResponse(code, args)
            }

            override fun onBindResponse(code: Int, args: Bundle?) {
                callback?.onBindResponse(code, args)
            }

            override fun onLastResponse(code: Int, args: Bundle?) {
                callback?.onLastResponse(code, args)
            }

        })

    }

    /**
     * Stage callbacks shared by bind and connect, each receiving the code and bundle unchanged
     * from the secure connect layer.
     */
    interface IBleConnectResponse {
        fun onConnectResponse(code: Int, args: Bundle?)
        fun onAuthResponse(code: Int, args: Bundle?)
        fun onBindResponse(code: Int, args: Bundle?)
        fun onLastResponse(code: Int, args: Bundle?)
    }
}
