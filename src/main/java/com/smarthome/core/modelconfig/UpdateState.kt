/*
 * Merges overlapping config update requests so that one load serves every caller. newRequest adds
 * a callback and sets the loading flag. onSuccess or onFailure then empties the list, clears the
 * flag and notifies everyone. onSuccessCache notifies without clearing, so the same callbacks are
 * notified again when the final result arrives.
 */
package com.smarthome.core.modelconfig

import com.xiaomi.smarthome.core.server.internal.CoreError

/**
 * 回调集中实现，主要多次加载结果集中，减少无效请求加载次数
 */
class UpdateState {
    /**
     * 加载中
     */
    private var isLoading: Boolean = false
    /**
     * 回调集合
     */
    private val callbacks = ArrayList<UpdateConfigCallback>()

    /**
     * 新请求
     */
    fun newRequest(callback: UpdateConfigCallback?): Boolean {
        // Returns the old flag: false means this caller must start the load, and true means a load
        // is already running and the callback only waits. For example, two calls in a row return
        // false and then true.
        val oldUpdating: Boolean
        synchronized(this) {
            callback?.let { callbacks.add(it) }
            oldUpdating = isLoading
            isLoading = true
        }
        return oldUpdating
    }

    /**
     * 缓存成功
     */
    fun onSuccessCache(deviceListChanged: Boolean, developerListChanged: Boolean) {
        // The callbacks run on a copy, outside the lock, so a callback that calls newRequest does
        // not change the list being iterated.
        val callbacks = synchronized(this){
            ArrayList(callbacks)
        }
        for (callback in callbacks) {
            callback.onSuccess(deviceListChanged, developerListChanged)
        }
    }

    /**
     * 成功
     */
    fun onSuccess(deviceListChanged: Boolean, developerListChanged: Boolean) {
        // Emptying the list and clearing the flag under one lock means a later newRequest returns
        // false and starts a new load instead of joining the finished one.
        val callbacks = synchronized(this){
            val callbacks = ArrayList(callbacks)
            this.callbacks.clear()
            isLoading = false
            callbacks
        }
        for (callback in callbacks) {
            callback.onSuccess(deviceListChanged, developerListChanged)
        }
    }

    /**
     * 失败
     */
    fun onFailure(error: CoreError) {
        val callbacks = synchronized(this){
            val callbacks = ArrayList(callbacks)
            this.callbacks.clear()
            isLoading = false
            callbacks
        }
        for (callback in callbacks) {
            callback.onFailure(error)
        }
    }

    override fun toString(): String {
        // The hash code in base 36 tells instances apart in logs.
        return "${isLoading}:${callbacks.size}:${hashCode().toString(36)}"
    }

}
