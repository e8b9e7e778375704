/*
 * Lets core code ask the host to refresh a token, or report unauthorized.
 */
package com.smarthome.core

import com.smarthome.core.network.SmartTokenInfo

interface HostApi {
    fun refreshServiceToken(sid: String, userId: String, callback: SmartCallBack<SmartTokenInfo>)

    /*
    回调到主App
     */
    fun onUnAuthorized();

}
