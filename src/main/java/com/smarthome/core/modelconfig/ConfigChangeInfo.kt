package com.smarthome.core.modelconfig

/**
 * 配置更新的结果
 *
 * 根据[deviceListChanged]和[developerListChanged]两个字段判断是否有新配置需要下载
 */
data class ConfigChangeInfo(val deviceListChanged:Boolean,val developerListChanged:Boolean)
