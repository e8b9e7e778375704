/*
 * Callback for a typed success result, or a failure code with message.
 */
package com.smarthome.core

interface SmartCallBack<T> {
    fun onSuccess(result: T?)

    fun onFailure(code: Int, result: String)
}
