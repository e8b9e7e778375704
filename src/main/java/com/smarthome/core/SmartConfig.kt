/*
 * Holds the server region, the server environment string, a locale and the isSt flag as a fluent
 * builder. Each setter returns the same instance so calls can be chained. SmartHomeSDK reads
 * defaultServer, serverEnv and isSt from it when a login succeeds.
 */
package com.smarthome.core

import com.xiaomi.smarthome.frame.server_compact.ServerBean
import com.xiaomi.smarthome.frame.server_compact.ServerConstants
import java.util.Locale

class SmartConfig {
    internal var defaultServer: ServerBean = ServerConstants.CN_SERVER()
    /**
     * Only setIsPv and setAT change this, and they share it, so the last call decides; passing
     * false to either resets it, e.g. setIsPv(true) then setAT(false) leaves "release".
     */
    internal var serverEnv = "release"
    internal var defaultLocale: Locale? = Locale.getDefault()

    var isSt = false

    fun setDefaultServer(defaultServer: ServerBean?): SmartConfig {
        // A null argument keeps the current server and still returns this for chaining.
        defaultServer ?: return this
        this.defaultServer = defaultServer
        return this
    }

    fun setDefaultLocale(defaultLocale: Locale?): SmartConfig {
        defaultLocale ?: return this
        this.defaultLocale = defaultLocale
        return this
    }

    fun setServerEnv(serverEnv: Int): SmartConfig {
        // This replaces any server given to setDefaultServer; codes outside 0..6, such as 9 or -1,
        // fall back to CN_SERVER just like 0.
        this.defaultServer = when (serverEnv) {
            0 -> ServerConstants.CN_SERVER()
            1 -> ServerConstants.SG_SERVER()
            2 -> ServerConstants.RU_SERVER()
            3 -> ServerConstants.DE_SERVER()
            4 -> ServerConstants.IN_SERVER()
            5 -> ServerConstants.US_SERVER()
            6 -> ServerConstants.ST_SERVER()
            else -> ServerConstants.CN_SERVER()
        }
        return this
    }

    fun setIsPv(isPv: Boolean): SmartConfig {
        this.serverEnv = if (isPv) "preview" else "release"
        return this
    }

    fun setAT(isAt: Boolean): SmartConfig {
        this.serverEnv = if (isAt) "at" else "release"
        return this
    }

    fun setIsST(isST: Boolean): SmartConfig {
        this.isSt = isST
        return this
    }
}
