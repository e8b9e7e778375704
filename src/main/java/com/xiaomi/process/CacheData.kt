/*
 * Bundles named binder interfaces so that one process can build the real implementations and pass
 * them through a Parcel to other processes, which rebuild them as proxies. The no-argument
 * constructor creates an implementation from every factory in ProcessInitData (TYPE_IMPL). The
 * Parcel constructor reads back what writeToParcel wrote, a count followed by key and binder
 * pairs, and asks the same factory for a proxy (TYPE_PROXY).
 */
package com.xiaomi.process

import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import com.xiaomi.smarthome.frame.process.ProcessUtil
import com.xiaomi.smarthome.library.MiJiaEnvironment

/**
 * type records which constructor built the object, so a receiver can tell owned implementations
 * from proxies.
 */
class CacheData private constructor(val type: Byte) : Parcelable {
    constructor() : this(TYPE_IMPL) {
        for (factory in ProcessInitData.factory) {
            mCache[factory.key] = factory.value.createInstance()
        }
    }

    constructor(parcel: Parcel) : this(TYPE_PROXY) {
        val currentProcess = ProcessUtil.getCurrentProcessName(MiJiaEnvironment.getAppContext())
        val count = parcel.readInt()
        Log.i(TAG, "readBinder $count $currentProcess")
        for (index in 0 until count) {
            val key = parcel.readString()!!
            val binder = parcel.readStrongBinder()
            // The key must also be registered in the receiving process; if it is missing, !!
            // throws NullPointerException and unparceling fails.
            val dataShareFactory = ProcessInitData.factory[key]!!
            mCache[key] = dataShareFactory.createProxy(binder)
        }
    }

    /**
     * The primary constructor initializes this map, so it already exists when either secondary
     * constructor body fills it.
     */
    private val mCache: MutableMap<String, IInterface> = HashMap()

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count comes first because the Parcel constructor loops exactly that many times; the
        // order of writes must match the order of reads there.
        parcel.writeInt(mCache.size)
        for (item in mCache) {
            parcel.writeString(item.key)
            // For a local implementation this writes the Binder object itself; another process
            // reading it gets a proxy to this process.
            parcel.writeStrongBinder(item.value.asBinder())
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        private const val TAG = "CacheData"

        const val TYPE_IMPL: Byte = 1
        const val TYPE_PROXY: Byte = 2

        @JvmField
        val CREATOR: Parcelable.Creator<CacheData?> = object : Parcelable.Creator<CacheData?> {
            override fun createFromParcel(parcel: Parcel): CacheData {
                return CacheData(parcel)
            }

            override fun newArray(size: Int): Array<CacheData?> {
                return arrayOfNulls<CacheData>(size)
            }
        }
    }

    /**
     * Read-only view of the same map, not a copy.
     */
    val cache: Map<String, IInterface>
        get() = mCache
}
