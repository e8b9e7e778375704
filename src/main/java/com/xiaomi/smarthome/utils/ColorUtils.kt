/*
 * Scales a color's existing alpha and leaves its RGB channels unchanged.
 */
package com.xiaomi.smarthome.utils

import android.graphics.Color

object ColorUtils {
    fun alphaPercent(percent: Float, color: Int): Int {
        val alphaColor = Color.alpha(color)
        // The result is truncated, so alpha 255 times 0.5 gives 127.
        val alpha = (alphaColor * percent).toInt()
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
    }
}
