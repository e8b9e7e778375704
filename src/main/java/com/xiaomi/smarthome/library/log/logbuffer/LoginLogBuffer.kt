/*
 * Records login events as text lines in a ListCache of String, each line stamped with the current
 * time and the tag, and joins them with newlines on dump; it always reports the LOGIN category.
 */
package com.xiaomi.smarthome.library.log.logbuffer

import com.xiaomi.smarthome.library.common.util.ListCache
import com.xiaomi.smarthome.library.log.LogType

import java.text.SimpleDateFormat
import java.util.Date

//登陆事件日志Buffer
class LoginLogBuffer : ILogBuffer {

    private val listCache = ListCache<String>(50)
    var sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    override fun writeLog(logType: Int, subType: String?, logTag: String?, message: String?) {
        // The lock covers the shared SimpleDateFormat, which is not thread-safe, together with the
        // cache add; logType and subType do not appear in the stored line.
        synchronized(this) {
            listCache.add(sdf.format(Date(System.currentTimeMillis())) + " " + logTag + ": " + message)
        }
    }

    override fun dump(): String {
        return listCache.toList().joinToString("\n")
    }

    override fun getLogType(): LogType {
        return LogType.LOGIN
    }

}
