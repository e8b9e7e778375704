/*
 * Remembers the last dispatched value, replays it to newly registered watchers, and skips
 * dispatching a value equal to the cached one.
 */
package com.xiaomi.smarthome.utils

import android.util.Log

open class LiveUpdateWatcher<T> : UpdateWatcher<T>() {
    var mCache: T? = null
    override fun registUpdateListener(watcher: Watcher<T>) {
        val mCache = this.mCache
        Log.i("UpdateWatcher", "registUpdateListener $mCache $watcher")
        // Once a value is cached, a new watcher receives it once and is never registered for later
        // updates.
        if (mCache != null) {
            watcher.accept(mCache)
            return
        }
        super.registUpdateListener(watcher)
    }

    override fun dispatchUpdate(t: T?, clear: Boolean): Boolean {
        if (t == mCache) return false
        mCache = t
        return super.dispatchUpdate(t, clear)
    }
}
