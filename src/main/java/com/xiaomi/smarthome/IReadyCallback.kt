/*
 * Declares the readiness flag bits and result codes, where 0 (CHECK_WAIT) means ready, plus the
 * one method through which a readiness source reports to a Watcher.
 */
package com.xiaomi.smarthome

import com.xiaomi.smarthome.utils.Watcher

interface IReadyCallback {

    companion object {

        const val TAG = "IReadyCallback"

        const val CHECK_ERROR = -1

        const val CHECK_WAIT = 0

        /**
         * 0x7ff is the OR of all eleven flags from 0x01 to 0x400, so it selects every type.
         */
        const val CHECK_ALL = 0x7ff

        const val NONE = 0x00

        const val CTA = 0x01

        const val SERVER = 0x02

        const val ACCOUNT = 0x04

        const val STAT = 0x08

        const val DEVICE_CONFIG = 0x10

        const val DEVICE = 0x20

        const val HOME = 0x40

        const val SPEC_URN = 0x80

        const val SPEC_LANGUAGE = 0x100

        const val CARD = 0x200

        const val PROP_VALUE = 0x400

    }

    fun isReadyListener(autoRequest: Boolean, runnable: Watcher<Int>)

}
