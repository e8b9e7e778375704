/*
 * Contract for a log sink that accepts entries, dumps them as text and reports its log category.
 */
package com.xiaomi.smarthome.library.log.logbuffer

import com.xiaomi.smarthome.library.log.LogType

interface ILogBuffer {

    fun writeLog(logType: Int, subType: String?, logTag: String?, message: String?)

    fun dump(): String

    fun getLogType(): LogType
}
