/*
 * Defines the bits MJLogWrapper tests and logger(), which returns a LoggerLazy for by-delegation.
 */
@file:JvmName("MJLoggerDelegateKt")

package com.xiaomi.smarthome.library.log

const val LEVEL_ALL = 0b001

const val LEVEL_GREY = 0b010

//全部来源
const val ENABLE_ALL = 0b111

//不输出任何来源
const val DISABLE_ALL = 0b000

//输出仅有的来源 logcat输出到logcat

const val LEVEL_RAW = 0b100

/**
 * The default, ENABLE_ALL, sets all three bits.
 */
fun logger(type: LogType, tag: String, level: Int = ENABLE_ALL): Lazy<MJLogWrapper> =
    LoggerLazy(type, tag, level)
