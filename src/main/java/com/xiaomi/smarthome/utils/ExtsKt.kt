/*
 * Top-level helpers, called from Java as static methods of ExtsKt, that convert sizes, format
 * errors, scale color alpha and attach one observer to several LiveData objects.
 */
@file:JvmName("ExtsKt")

package com.xiaomi.smarthome.utils

import android.graphics.Color
import android.util.TypedValue

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

import com.xiaomi.smarthome.library.MiJiaEnvironment

import java.io.PrintWriter
import java.io.StringWriter

import kotlin.math.roundToInt

/**
 * Converts dp to pixels using the app context's display metrics and rounds to the nearest whole
 * pixel, so 1.5f at density 2 gives 3.
 */
fun Float.getDp() = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, this,
    MiJiaEnvironment.getAppContext().resources.displayMetrics
).roundToInt()

fun Throwable?.getString(): String {
    // A null receiver still returns text: the stack trace of a placeholder exception.
    val throwable = this ?: Exception("throwable=null")
    val stringWriter = StringWriter()
    val printWriter = PrintWriter(stringWriter)
    throwable.printStackTrace(printWriter)
    printWriter.flush()
    return stringWriter.toString()
}
/**
 * 颜色透明度处理
 *
 * @param alpha 0-1
 */
fun Int.colorAlpha(alpha: Double): Int {
    return Color.argb(
        (Color.alpha(this) * alpha).toInt(),
        Color.red(this),
        Color.green(this),
        Color.blue(this)
    )
}

/**
 * Every LiveData gets the same observer, which stays registered until it is removed from each one.
 */
fun <L : LiveData<*>> Array<L>.observeForever(observe: Observer<in Any>) {
    for (liveData in this) {
        liveData.observeForever(observe)
    }
}
fun <L : LiveData<*>> Array<L>.observe(lifecycle: LifecycleOwner, observer: Observer<in Any>) {
    for (liveData in this) {
        liveData.observe(lifecycle, observer)
    }
}
