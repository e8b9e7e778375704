/*
 * Builds one MJLogWrapper from the given type, tag and level on first access, then returns that
 * cached wrapper on later reads.
 */
package com.xiaomi.smarthome.library.log

class LoggerLazy(private val type: LogType, private val tag: String, private val level: Int) :
    Lazy<MJLogWrapper> {

    private var cached: MJLogWrapper? = null

    override val value: MJLogWrapper
        get() = this.cached ?: MJLogWrapper(type, tag, level).apply { this@LoggerLazy.cached = this }


    override fun isInitialized(): Boolean = this.cached != null
}
