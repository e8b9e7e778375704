/*
 * Builds one binder interface either locally or as a proxy around a received binder.
 */
package com.xiaomi.process

import android.os.IBinder
import android.os.IInterface

interface DataShareFactory<out T : IInterface> {
    fun createInstance(): T
    fun createProxy(binder: IBinder): T
}
