/*
 * Mutable holder for account session values such as user ids, service token, ssecurity and time
 * offset, with defaults for sid and domain.
 */
package com.smarthome.core.network

data class SmartTokenInfo(
    var sid: String = "mijia",
    var cUserId: String? = null,
    var serviceToken: String? = null,
    var ssecurity: String? = null,
    var timeDiff: Long = 0L,
    var domain: String = ".mijia.tech",
    var miId: String = "",
    var passToken: String = "",
    var isSystemAccount: Boolean = false
){
    companion object {
        /**
         * A second sid value besides the default one.
         */
        val SID_XIAOMI_IO = "xiaomiio"
    }
}
