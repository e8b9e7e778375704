/*
 * Holds the config state for one user, locale and server: an UpdateState that gathers the
 * callbacks waiting on a load, two maps of loaded data, and the last-modified stamps and last
 * check time for the two lists. Single calls on each map lock that map, but iterating over one
 * still needs a manual lock on it.
 */
package com.smarthome.core.modelconfig

import com.xiaomi.smarthome.frame.server_compact.ServerBean
import java.util.Collections
import java.util.HashMap
import java.util.Locale

/**
 * 配置和更新状态
 */
class PluginDeviceState(

    /** 当前用户 */
    val miId: String,
    /** 语言 */
    val locale: Locale,
    /** 当前国家 */
    val server: ServerBean
) {
    /**
     * 正在更新的Callback信息，主要用于集中回调结果
     */
    val updateState = UpdateState()

    /**
     *  加载的配置列表
     */
    val deviceInfoMap = Collections.synchronizedMap(HashMap<String, PluginDeviceInfo>(4192))
    /**
     *  加载的研发列表映射
     */
    val developerInfoMap = Collections.synchronizedMap(HashMap<Long, String>(1024))

    /**
     * 配置列表更新时间戳
     */
    var deviceInfoLastModify = 0L
    /**
     * 研发列表更新时间戳
     */
    var developerInfoLastModify = 0L
    /**
     * 上次更新的时间
     */
    var lastCheckTime:String? = null

    /**
     * Prints the map sizes rather than their contents, so the output stays short even when
     * thousands of entries are loaded.
     */
    override fun toString(): String {
        return "PluginDeviceState(miId='$miId', locale=$locale, server=$server, updateState=$updateState, deviceInfoMap=${deviceInfoMap.size}, deviceInfoLastModify=$deviceInfoLastModify, developerInfoMap=${developerInfoMap.size}, developerInfoLastModify=$developerInfoLastModify, lastCheckTime=$lastCheckTime)"
    }

}
