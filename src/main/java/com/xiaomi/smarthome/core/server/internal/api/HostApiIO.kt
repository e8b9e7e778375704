/*
 * Turns a NetRequest into the base URL for an API call. buildHostPath calls buildHost and, when
 * the request itself has no prefix, adds a path start. buildHost picks the host from the current
 * server and environment held by GlobalDynamicSettingManager, the account's debug and grey flags,
 * and a per-path prefix. The release host name is kept in a mutable field that environment
 * settings can replace.
 */
package com.xiaomi.smarthome.core.server.internal.api

import android.text.TextUtils
import com.smarthome.core.SmartHomeSDK
import com.xiaomi.smarthome.account.AccountDepApi
import com.xiaomi.smarthome.core.entity.net.NetRequest
import com.xiaomi.smarthome.core.server.internal.globaldynamicsetting.GlobalDynamicSettingManager
import com.xiaomi.smarthome.frame.server_compact.ServerCompact
import com.xiaomi.smarthome.library.MiJiaEnvironment

/**
 * Builds the https host (and optional path start) for API requests from server region, server
 * environment and account flags; in staging, the plain-http test host.
 */
object HostApiIO {
    /**
     * Base host name that goes after any environment and prefix labels. buildHost replaces it with
     * MiJiaEnvironment.getHostPath() whenever that is non-empty, and the new value stays even if
     * the host path is later emptied.
     */
    private var SMART_HOME_API_RELEASE = "api.io.mi.com"

    @JvmStatic
    fun buildHostPath(netRequest: NetRequest): String {
        return if (!TextUtils.isEmpty(netRequest.prefix)) {
            buildHost(netRequest)
        } else {
            if (TextUtils.isEmpty(MiJiaEnvironment.getMidPath())) {
                buildHost(netRequest) + "/app"
            } else {
                buildHost(netRequest) + MiJiaEnvironment.getMidPath()
            }
        }
    }

    fun buildHost(netRequest: NetRequest): String {
        // Staging (SmartConfig.setIsST) talks to the SDK's test host instead of the chosen server.
        if (SmartHomeSDK.isST()) {
            // No path start is added here, but buildHostPath still appends /app or the mid path to
            // the test host for requests without a prefix.
            return getTestHost()
        }
        if (!TextUtils.isEmpty(MiJiaEnvironment.getHostPath())) {
            SMART_HOME_API_RELEASE = MiJiaEnvironment.getHostPath()
        }
        val mLatestServerBean =
            GlobalDynamicSettingManager.getInstance().getServer()
        val mLatestServerEnv =
            GlobalDynamicSettingManager.getInstance().getServerEnv()
        var prefix = netRequest.prefix
        // Each path listed below replaces whatever prefix the request carried with core.; any
        // other path keeps the request's prefix.
        when (netRequest.path) {
            "/v2/device/deviceinfo",
            "/device/deviceinfo",
            "/device/devicepass",
            "/home/device_list_page",
            "/v2/home/device_list_page",
            "/plugin/get_config_info_new",
            "/homeroom/addroom",
            "/v2/plugin/get_config_info_new",
            "/v2/homeroom/gethome",
            "/v2/irdevice/controllers",
            "/v2/irdevice/controller/keys",
            "/app/v2/plugin/get_protocol",
            "/v2/device/miss_get_vendor",
            "/v2/plugin/get_support_models",
            "/v2/plugin/fetch_plugin",
            "/v2/home/local_device_list",
            "/v2/productconfig/single_pull",
            "/v2/home/get_union_order",
            "/v2/irdevice/send_key",
            "/v2/irdevice/controller/key/click",
            "/v2/product/category_v2",
            "/smh/get_home_data_new",
            "/v2/miotspec/action",
            "/miotspec/prop/get",
            "/miotspec/prop/set",
            "/miotspec/action",
            "/smh/get_status",
            "/v2/home/home_device_list",
            "/v2/pincode/check_generic",
            "/device/batchdevicedatas",
            "/homeroom/gethome",
            "/v2/blemesh/dev_belong",
            "/device/get_privacy_confirmation",
            "/device/set_privacy_confirmation",
            "/share/askbluetoothkey" -> prefix = "core."
        }
        // Turns the prefix into a label ending in a dot. A null prefix or a without-prefix
        // environment gives an empty string, core. stays core., abc becomes abc., and an empty
        // string stays empty.
        prefix = if (prefix == null || MiJiaEnvironment.isWithOutPrefix()) {
            ""
        } else {
            if (prefix.isNotEmpty() && !prefix.endsWith(".")) {
                "$prefix."
            } else {
                prefix
            }
        }
        return "https://" + if (mLatestServerBean != null && !ServerCompact.isChinaMainLand(
                mLatestServerBean
            )
        ) {
            if (TextUtils.isEmpty(mLatestServerEnv) || mLatestServerEnv.equals(
                    "release",
                    ignoreCase = true
                )
            ) {
                // With a release or unset environment, debug and grey users get the preview
                // variant. An unknown environment string falls back to the plain release form.
                if (!AccountDepApi.getInstance().isDebugUser && !AccountDepApi.getInstance()
                        .isGreyUser
                ) {
                    "${mLatestServerBean.machineCode}.${prefix}$SMART_HOME_API_RELEASE"
                } else {
                    "pv-${mLatestServerBean.machineCode}.${prefix}$SMART_HOME_API_RELEASE"
                }
            } else if (mLatestServerEnv.equals("preview", ignoreCase = true)) {
                "pv-${mLatestServerBean.machineCode}.${prefix}$SMART_HOME_API_RELEASE"
            } else if (mLatestServerEnv.equals("at", ignoreCase = true)) {
                "at-${mLatestServerBean.machineCode}.${prefix}$SMART_HOME_API_RELEASE"
            } else {
                "${mLatestServerBean.machineCode}.${prefix}$SMART_HOME_API_RELEASE"
            }
        } else {
            if (TextUtils.isEmpty(mLatestServerEnv) || mLatestServerEnv.equals(
                    "release",
                    ignoreCase = true
                )
            ) {
                if (!AccountDepApi.getInstance().isDebugUser && !AccountDepApi.getInstance()
                        .isGreyUser
                ) {
                    "${prefix}$SMART_HOME_API_RELEASE"
                } else {
                    "pv.${prefix}$SMART_HOME_API_RELEASE"
                }
            } else if (mLatestServerEnv.equals("preview", ignoreCase = true)) {
                "pv.${prefix}$SMART_HOME_API_RELEASE"
            } else if (mLatestServerEnv.equals("at", ignoreCase = true)) {
                "at.${prefix}$SMART_HOME_API_RELEASE"
            } else {
                "${prefix}$SMART_HOME_API_RELEASE"
            }
        }
    }

    @JvmStatic
    fun getTestHost(): String {
        return "http://localhost:8888"
    }
}
