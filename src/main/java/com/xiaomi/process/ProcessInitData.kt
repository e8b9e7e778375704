/*
 * Registry of shareable interfaces keyed by interface class name. The owner's CacheData() and each
 * receiver's Parcel constructor both look up factories here, so every process needs the same
 * entries for unparceling to succeed.
 */
package com.xiaomi.process

import android.os.IBinder
import android.os.IInterface
import android.util.ArrayMap
import com.xiaomi.smarthome.state.IStateHolder
import com.xiaomi.smarthome.state.StateHolderImpl

object ProcessInitData {
    val factory: ArrayMap<String, DataShareFactory<IInterface>> = ArrayMap<String, DataShareFactory<IInterface>>().apply {
        put(IStateHolder::class.java.name, object : DataShareFactory<IStateHolder> {
            override fun createInstance(): IStateHolder {
                return StateHolderImpl()
            }
            override fun createProxy(binder: IBinder): IStateHolder {
                return IStateHolder.Stub.asInterface(binder)
            }
        })
    }
}
