/*
 * Filters log calls by bitmask level and forwards enabled ones to MiJiaLog. Each message lambda
 * runs only when its bit is set.
 */
package com.xiaomi.smarthome.library.log

class MJLogWrapper internal constructor(
    val type: LogType,
    val tag: String,
    val level: Int
) {

    /**
     * Because the function is inlined, callers build the string only after the check passes.
     */
    inline fun all(crossinline lazyMessage: () -> String) {
        if ((this.level and LEVEL_ALL) == 0) return
        MiJiaLog.writeLogOnAll(this.type, this.tag, lazyMessage())
    }

    inline fun grey(crossinline lazyMessage: () -> String) {
        if ((this.level and LEVEL_GREY) == 0) return
        MiJiaLog.writeLogOnGrey(this.type, this.tag, lazyMessage())
    }

    /**
     * Raw output drops the type and goes only to logcat. Level 0b011 skips it, since 0b011 and
     * 0b100 gives 0.
     */
    inline fun raw(crossinline lazyMessage: () -> String) {
        if ((this.level and LEVEL_RAW) == 0) return
        MiJiaLog.onlyLogcat(this.tag, lazyMessage())
    }

}
