/*
 * Keeps an in-memory cache of device property values, keyed by device id and then property name,
 * and exposes it to other processes through a binder stub. Each incoming value passes through
 * notifyPropChangedListener, which reconciles it with the cached ValueEntry according to its type
 * code and timestamp, then tells registered listeners through onStateChanged or onTimeChanged. Any
 * dispatch moves the holder into the modify state, which savePropsCache needs before it will write
 * the whole map to a private cache file on a worker thread. loadPropsFromLocal reads that file
 * back once, either on first access or when a property-less notification arrives.
 */
package com.xiaomi.smarthome.state

import android.os.Parcel
import android.os.RemoteException
import android.text.TextUtils
import android.util.Log

import androidx.collection.ArrayMap

import com.xiaomi.smarthome.core.server.internal.plugin.util.ParcelUtils
import com.xiaomi.smarthome.framework.plugin.FileUtils
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.log.LogType
import com.xiaomi.smarthome.library.log.MiJiaLog
import com.xiaomi.smarthome.library.util.GlobalHandlerManager
import com.xiaomi.smarthome.newui.utils.NumberUtils

import java.io.File
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Binder-side implementation; every override below can be reached from remote callers, so the maps
 * are concurrent or synchronized, and listener calls happen outside the listener lock.
 */
internal class StateHolderImpl : IStateHolder.Stub() {

    /**
     * Appends this instance's hash code in base 36, so log lines from separate holders can be told
     * apart.
     */
    private val tag = TAG + Integer.toString(hashCode(), Character.MAX_RADIX)
    /**
     * Lifecycle byte shared by load, dispatch and save: loading runs only while it is below
     * STATE_LOADED, and saving runs only when it equals STATE_MODIFY.
     */
    private var state: Byte = STATE_INIT
    /**
     * Guarded by its own monitor; dispatch copies it before calling out, so listeners can register
     * or die mid-dispatch.
     */
    private val mStateChangedListener = ArrayList<OnStateChangedListener>()

    /**
     * Outer map is concurrent; each inner per-device map is a synchronized ArrayMap, which must be
     * locked explicitly while it is iterated, as savePropsCache does.
     */
    protected val mPropsMap: MutableMap<String, MutableMap<String, ValueEntry>> =
        ConcurrentHashMap() // deviceId map


    /**
     * Adds a listener at most once, going by the list's contains check, and ties its lifetime to
     * the remote binder's death.
     */
    @Throws(RemoteException::class)
    override fun registerStateChangedListener(l: OnStateChangedListener?) {
        synchronized(mStateChangedListener) {
            if (l != null && !mStateChangedListener.contains(l)) {
                mStateChangedListener.add(l)
                try {
                    // On binder death the listener is removed under the same lock, so a dead
                    // client process is never called again.
                    l.asBinder()?.linkToDeath({
                        synchronized(mStateChangedListener) { mStateChangedListener.remove(l) }
                    }, 0)
                } catch (e: RemoteException) {
                    // linkToDeath throws when the remote binder is already dead, so the listener
                    // just added is dropped at once.
                    mStateChangedListener.remove(l)
                }
            }
        }
    }

    /**
     * Merges one reported value into the cache and returns the cached value that was there before,
     * or null when no entry existed. A set request is applied optimistically and the prior entry
     * is saved in the ignore fields. A failure restores those fields. Remote push or get results
     * arriving within 10 s of a request are stashed in the ignore fields instead of applied.
     * Timestamped reports older than the cache are dropped.
     */
    override fun notifyPropChangedListener(
        deviceId: String?, propName: String?, value: Any?, time: Long, type: Byte
    ): Any? {
        // Non-positive times become the current time for set request and set success, and 0 for
        // every other type; a time of 0 later means "no ordering information" and always passes
        // the staleness checks.
        val timeFixed = checkTime(time, type)
        // A call with no property name acts as a device-wide signal: it loads the local cache if
        // needed, notifies listeners with a null or empty name and stores nothing.
        if (propName.isNullOrEmpty()) {
            if (state == STATE_INIT) loadPropsFromLocal()
            dispatchStateChange(deviceId, propName, value, timeFixed, type)
            MiJiaLog.writeLogOnAll(
                LogType.DEVICE_CONTROL, tag,
                "notifyPropChangedListener no prop ${getTypeName(type)} $deviceId:$propName:$value"
            )
            return null
        }
        // May trigger the first load from the cache file; it returns null when the device has no
        // map yet.
        val propsMap: MutableMap<String, ValueEntry>? = getPropsMap(deviceId)
        if (propsMap == null) {
            // deviceId must be non-null here; the new inner map starts with this single entry,
            // even when value is null.
            mPropsMap[deviceId!!] =
                Collections.synchronizedMap(ArrayMap<String, ValueEntry>())
                    .also { it[propName!!] = ValueEntry.create(type, value, timeFixed) }
            // daily 缓存空 push 的时候，认为当前状态是准确的

            if (value != null) {
                // A first-seen non-null value is taken as current state. A null value with a real
                // time only announces the time, and a null value with no time notifies nobody.
                dispatchStateChange(deviceId, propName, value, timeFixed, type)
                MiJiaLog.writeLogOnAll(
                    LogType.DEVICE_CONTROL,
                    tag,
                    "notifyPropChangedListener state no cache device ${getTypeName(type)} $deviceId:$propName:$value"
                )
            } else if (timeFixed > 0) {
                dispatchTimeChange(deviceId, propName, value, timeFixed, type)
                MiJiaLog.writeLogOnAll(
                    LogType.DEVICE_CONTROL,
                    tag,
                    "notifyPropChangedListener time no cache device ${getTypeName(type)} $deviceId:$propName:$value"
                )
            }
        } else {
            // The device is known but this property is not; it follows the same first-seen rules
            // as a new device, plus an error log when neither value nor time is present.
            val oldEntry = propsMap[propName!!]
            if (oldEntry == null) {
                propsMap[propName] = ValueEntry.create(type, value, timeFixed)
                // daily 缓存空 push 的时候，认为当前状态是准确的

                if (value != null) {
                    dispatchStateChange(deviceId, propName, value, timeFixed, type)
                    MiJiaLog.writeLogOnAll(
                        LogType.DEVICE_CONTROL,
                        tag,
                        "notifyPropChangedListener state no cache prop ${getTypeName(type)} $deviceId:$propName:$value"
                    )
                } else if (timeFixed > 0) {
                    dispatchTimeChange(deviceId, propName, value, timeFixed, type)
                    MiJiaLog.writeLogOnAll(
                        LogType.DEVICE_CONTROL,
                        tag,
                        "notifyPropChangedListener time no cache prop ${getTypeName(type)} $deviceId:$propName:$value"
                    )
                } else {
                    MiJiaLog.writeLogOnAll(
                        LogType.DEVICE_CONTROL,
                        tag,
                        "notifyPropChangedListener error ${getTypeName(type)} $deviceId:$propName:$value"
                    )
                }
                // Returns null because there was no previous entry for this property.
                return null
            }
            // Both snapshots are taken before any mutation, because several branches below compare
            // against or log the pre-update value and time.
            val oldValue = oldEntry.value
            val oldTime = oldEntry.time
            if (oldValue != value) {
                // Locally originated types (request, success, failure codes) go here; remote push
                // and get results go to the branches further down.
                if (type != TYPE_PUSH && type != TYPE_GET) {
                    // Non-negative types other than set fail, meaning request, success or any
                    // other code of zero or above, count as progress and are not treated as
                    // failure.
                    if (type != TYPE_SET_FAIL && type >= 0) {
                        if (type == TYPE_SET_REQUEST) {
                            // 记录请求前的状态，失败时恢复
                            val cache: Byte = oldEntry.type
                            // Snapshot of the pre-request entry. A later failure copies it back,
                            // unless a push or get within the 10 s window has overwritten it
                            // first.
                            oldEntry.typeIgnore = cache
                            oldEntry.valueIgnore = oldValue
                            oldEntry.timeIgnore = oldTime
                            oldEntry.type = type
                            oldEntry.value = value
                            oldEntry.time = timeFixed

                            if (cache >= 0 && cache != TYPE_SET_FAIL) {
                                oldEntry.type = type
                            }

                            // Listeners see the requested value right away, before the device
                            // confirms it.
                            dispatchStateChange(deviceId, propName, value, timeFixed, type)
                            MiJiaLog.writeLogOnAll(
                                LogType.DEVICE_CONTROL, tag,
                                "notifyPropChangedListener state cur=${getTypeName(type)} " +
                                        "old=${getTypeName(cache)} $deviceId:$propName:$value/$timeFixed" +
                                        " old=$oldValue/$oldTime"
                            )
                        } else {
                            // Success or another non-failure code: the request is settled, so the
                            // stashed fallback is cleared whether or not the value is applied.
                            val lastType = oldEntry.type
                            oldEntry.type = type
                            oldEntry.time = timeFixed
                            oldEntry.typeIgnore = 0
                            oldEntry.valueIgnore = null
                            oldEntry.timeIgnore = 0
                            // A null success value keeps the cached value. Example: cache 1,
                            // success with null leaves value 1, updates type and time and notifies
                            // nobody.
                            if (value != null && value != oldValue) {
                                oldEntry.value = value
                                dispatchStateChange(deviceId, propName, value, timeFixed, type)
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener state cur=${getTypeName(type)} " +
                                            "old=${getTypeName(lastType)} $deviceId:$propName:$value"
                                )
                            } else {
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener state ignore cur=${getTypeName(type)} " +
                                            "old=${getTypeName(lastType)} $deviceId:$propName:$value"
                                )
                            }
                        }
                    } else {
                        // Set fail and every negative failure code (offline, timeout, no device,
                        // param, access) arrive here.
                        oldEntry.type = type
                        // No stashed fallback exists, so the failure's own value replaces the
                        // cache; it already differs from oldValue because of the enclosing check.
                        if (oldEntry.valueIgnore == null) {
                            if (oldValue != value) {
                                oldEntry.type = type
                                oldEntry.value = value
                                oldEntry.time = timeFixed
                                dispatchStateChange(deviceId, propName, value, timeFixed, type)
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener state old=null ${getTypeName(type)} $deviceId:$propName:$value"
                                )
                            } else {
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener state ignore old null ${getTypeName(type)} $deviceId:$propName:$value"
                                )
                            }
                        } else if (oldValue != oldEntry.valueIgnore) {
                            // Rolls back to the stash. Example: cache 0, request sets 1 and
                            // stashes 0, fail arrives, and the cache returns to 0 with the stashed
                            // type and time. Listeners receive the restored value but the
                            // failure's time and type.
                            oldEntry.type = oldEntry.typeIgnore
                            oldEntry.value = oldEntry.valueIgnore
                            oldEntry.time = oldEntry.timeIgnore
                            dispatchStateChange(
                                deviceId,
                                propName,
                                oldEntry.value,
                                timeFixed,
                                type
                            )
                            MiJiaLog.writeLogOnAll(
                                LogType.DEVICE_CONTROL,
                                tag,
                                "notifyPropChangedListener state use old=${oldEntry.valueIgnore} ${getTypeName(type)} $deviceId:$propName:$oldValue"
                            )
                        } else {
                            MiJiaLog.writeLogOnAll(
                                LogType.DEVICE_CONTROL,
                                tag,
                                "notifyPropChangedListener state ignore same ${getTypeName(type)} $deviceId:$propName:$value"
                            )
                        }
                    }
                } else if (oldEntry.type == TYPE_SET_REQUEST) {
                    // A remote result that comes more than 10 s after the pending request's time
                    // is taken as authoritative, and the request is abandoned.
                    if (System.currentTimeMillis() - oldTime > 10000L) {
                        oldEntry.type = type
                        oldEntry.value = value
                        oldEntry.time = timeFixed
                        oldEntry.typeIgnore = 0
                        oldEntry.valueIgnore = null
                        oldEntry.timeIgnore = 0
                        dispatchStateChange(deviceId, propName, value, timeFixed, type)
                        MiJiaLog.writeLogOnAll(
                            LogType.DEVICE_CONTROL,
                            tag,
                            "notifyPropChangedListener state error ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                    " old=$oldValue/$oldTime"
                        )
                    } else {
                        // 保持当前状态，缓存远程返回
                        oldEntry.typeIgnore = type
                        // Within the window, the optimistic value stays visible and the remote one
                        // is parked. Example: request at t, push at t+4 s with another value, then
                        // fail, and the pushed value is what gets restored.
                        oldEntry.valueIgnore = value
                        oldEntry.timeIgnore = timeFixed
                        MiJiaLog.writeLogOnAll(
                            LogType.DEVICE_CONTROL,
                            tag,
                            "notifyPropChangedListener state ignore ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                    " old=$oldValue/$oldTime"
                        )
                    }
                } else if (timeFixed == 0L || oldTime <= timeFixed) {
                    // Applies when the report has no time or is not older than the cache. Example:
                    // cache time 1000 with push at 1000 applies; push at 900 falls to the next
                    // branch.
                    oldEntry.type = type
                    oldEntry.value = value
                    oldEntry.time = timeFixed
                    oldEntry.typeIgnore = 0
                    oldEntry.valueIgnore = null
                    oldEntry.timeIgnore = 0
                    dispatchStateChange(deviceId, propName, value, timeFixed, type)
                    MiJiaLog.writeLogOnAll(
                        LogType.DEVICE_CONTROL,
                        tag,
                        "notifyPropChangedListener state ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                " old=$oldValue/$oldTime"
                    )
                } else {
                    // The cache carries a newer timestamp, so this older differing value is
                    // discarded and nothing is dispatched.
                    MiJiaLog.writeLogOnAll(
                        LogType.DEVICE_CONTROL,
                        tag,
                        "notifyPropChangedListener state ignore value because cache bigger ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                " old=$oldValue/$oldTime"
                    )
                }
            } else {
                // Same value with no new time: only the type code moves, and logging goes through
                // the grey-only writer.
                if (timeFixed == 0L || oldTime == timeFixed) {
                    oldEntry.type = type
                    MiJiaLog.writeLogOnGrey(
                        LogType.DEVICE_CONTROL,
                        tag,
                        "notifyPropChangedListener ignore same ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                " old=$oldTime"
                    )
                } else {
                    // 上报
                    if (type == TYPE_PUSH || type == TYPE_GET) {
                        // Same value from a remote report while a request is pending: the same 10
                        // s rule decides between confirming and stashing.
                        if (oldEntry.type == TYPE_SET_REQUEST) {
                            if (System.currentTimeMillis() - oldTime > 10000L) {
                                oldEntry.type = type
                                oldEntry.time = timeFixed
                                oldEntry.typeIgnore = 0
                                oldEntry.valueIgnore = null
                                oldEntry.timeIgnore = 0
                                dispatchTimeChange(deviceId, propName, value, timeFixed, type)
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener time error ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                            " old=$oldTime"
                                )
                            } else {
                                // 保持当前状态，缓存远程返回
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener time ignore ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                            " old=$oldTime"
                                )
                                oldEntry.typeIgnore = type
                                oldEntry.valueIgnore = value
                                oldEntry.timeIgnore = timeFixed
                            }
                        } else if (oldTime > timeFixed) {
                            // Same value but an older timestamp than the cache: ignored without
                            // touching the entry.
                            MiJiaLog.writeLogOnAll(
                                LogType.DEVICE_CONTROL,
                                tag,
                                "notifyPropChangedListener time ignore value because cache bigger ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                        " old=$oldTime"
                            )
                        } else {
                            // Newer timestamp for an unchanged value: the type and time are
                            // refreshed and any stash is cleared.
                            val lastType = oldEntry.type
                            oldEntry.type = type
                            oldEntry.time = timeFixed
                            oldEntry.typeIgnore = 0
                            oldEntry.valueIgnore = null
                            oldEntry.timeIgnore = 0

                            // 时间更新后，告知 UI 刷新状态
                            if (lastType == TYPE_SET_SUCCESS && type == TYPE_PUSH && timeFixed - oldTime < 5000L) {
                                // A push within 5 s of a confirmed set is taken as that set's
                                // echo. Example: success at 10 000, push at 13 000, difference
                                // 3000, so no time dispatch.
                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL, tag,
                                    "notifyPropChangedListener time ignore set-push ${getTypeName(type)} " +
                                            "$deviceId:$propName:$value/$timeFixed old=$oldTime"
                                )
                            } else {
                                // Only the time moved, so listeners get onTimeChanged and not
                                // onStateChanged.
                                dispatchTimeChange(deviceId, propName, value, timeFixed, type)

                                MiJiaLog.writeLogOnAll(
                                    LogType.DEVICE_CONTROL,
                                    tag,
                                    "notifyPropChangedListener time ${
                                        getTypeName(
                                            type
                                        )
                                    } $deviceId:$propName:$value/$timeFixed old=$oldTime"
                                )
                            }
                        }
                    } else if (type == TYPE_SET_SUCCESS) {
                        // Success for an unchanged value just stamps the confirmation time, which
                        // the 5 s echo rule above compares against.
                        oldEntry.time = timeFixed
                        oldEntry.type = type
                        MiJiaLog.writeLogOnAll(
                            LogType.DEVICE_CONTROL,
                            tag,
                            "notifyPropChangedListener time update ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                    " old=$oldTime"
                        )
                    } else {
                        // Other types for an unchanged value with a new time keep the old time and
                        // only record the type.
                        oldEntry.type = type
                        MiJiaLog.writeLogOnAll(
                            LogType.DEVICE_CONTROL,
                            tag,
                            "notifyPropChangedListener time ignore ${getTypeName(type)} $deviceId:$propName:$value/$timeFixed" +
                                    " old=$oldTime"
                        )
                    }
                }
            }
            // Returned for every path where an entry already existed, including ignored updates.
            return oldValue
        }
        // Reached only from the new-device branch, which has no previous value.
        return null
    }

    /**
     * Returns the live inner map, not a copy, so callers share the same synchronized map the
     * holder mutates.
     */
    override fun getPropsMap(deviceId: String?): MutableMap<String, ValueEntry>? {
        return try {
            // A null deviceId throws here; the catch below turns that or any other failure into a
            // logged null.
            var map = mPropsMap[deviceId!!]
            // 首次访问时从本地缓存加载
            if (map == null && state == STATE_INIT) {
                // Lazy load happens only while still in STATE_INIT; once loaded or modified, a
                // missing device stays missing.
                loadPropsFromLocal()
                map = mPropsMap[deviceId]
            }
            map
        } catch (e: Exception) {
            // Logs the whole cache with the stack trace, which can be large for many devices.
            MiJiaLog.writeLogOnAll(LogType.CARD, tag, mPropsMap.toString() + Log.getStackTraceString(e))
            null
        }
    }


    /**
     * Empty or null ids short-circuit to null before any lookup or lazy load.
     */
    override fun getProp(deviceId: String?, propName: String?): ValueEntry? {
        return if (TextUtils.isEmpty(deviceId) || TextUtils.isEmpty(propName)) {
            null
        } else getPropsMap(deviceId)?.get(propName)
    }

    /**
     * Does not change state, so the removal reaches the cache file only after a later dispatch
     * marks the holder modified and a save runs.
     */
    override fun removePropMap(deviceId: String?) {
        mPropsMap.remove(deviceId)
    }

    /**
     * Restores the map from the cache file at most once per instance lifetime.
     */
    override fun loadPropsFromLocal() {
        // Only the init and invalid states, both below STATE_LOADED, permit loading.
        if (state < STATE_LOADED) {
            // Set before reading, so even a missing or unreadable file is not retried, and
            // reentrant calls from getPropsMap skip.
            state = STATE_LOADED
            val f = getCacheFile()
            val p = FileUtils.readParcel(f)
            if (p != null) {
                // Each outer entry is read into a fresh synchronized ArrayMap, keeping the same
                // inner-map type that notifyPropChangedListener creates.
                ParcelUtils.readStringMap(p, mPropsMap) {
                    ParcelUtils.readStringMap(it,
                        Collections.synchronizedMap(ArrayMap<String, ValueEntry>())) {
                        it?.readParcelable(ValueEntry::class.java.classLoader)
                    }
                }
                MiJiaLog.onlyLogcat(tag, "loadPropsFromLocal refresh propSize:" + mPropsMap.size + " file:" + f)
            } else {
                MiJiaLog.onlyLogcat(Log.ERROR, tag, "loadPropsFromLocal file:$f")
            }
        } else {
            MiJiaLog.writeLogOnAll(
                LogType.DEVICE_CONTROL, tag,
                "loadPropsFromLocal skip state ${getStateName(state)}"
            )
        }
    }

    /**
     * Writes the whole map only when some dispatch has marked it modified since the last save.
     */
    override fun savePropsCache() {
        if (state == STATE_MODIFY) {
            MiJiaLog.writeLogOnAll(
                LogType.DEVICE_CONTROL, tag,
                "savePropsCache size:${mPropsMap.size} state:${getStateName(state)}"
            )
            // Set before posting; a dispatch that happens after this returns the state to modify,
            // so a later call writes again.
            state = STATE_SAVED
            // Serialization and file I/O run on the shared worker handler, so the caller is not
            // blocked.
            GlobalHandlerManager.getInstance().globalWorkerHandler.post {
                val p = Parcel.obtain()
                // Each inner synchronized map is locked while written, because iterating such a
                // map without its lock is unsafe; the outer concurrent map is iterated without a
                // lock.
                ParcelUtils.writeStringMap(p, mPropsMap) { pp, map ->
                    synchronized(map) {
                        ParcelUtils.writeStringMap(pp, map) {
                                ppp, vv -> ppp.writeParcelable(vv, 0)
                        }
                    }
                }
                // Overwrites the single cache file with the marshalled bytes; the parcel is
                // recycled only after the bytes are copied out.
                FileUtils.writeFile(getCacheFile(), p.marshall())
                p.recycle()
            }
        } else {
            MiJiaLog.writeLogOnAll(
                LogType.DEVICE_CONTROL, tag,
                "savePropsCache not modify size:${mPropsMap.size} state ${getStateName(state)}"
            )
        }
    }

    /**
     * Marks the cache dirty, then calls onStateChanged on a snapshot of the listeners.
     */
    private fun dispatchStateChange(did: String?, propName: String?, value: Any?, time: Long, type: Byte) {
        state = STATE_MODIFY
        // The copy lets the loop call out, possibly across processes, without holding the lock
        // that registration and death callbacks need.
        val listeners = synchronized(mStateChangedListener) { ArrayList(mStateChangedListener) }
        // Iterates newest registration first.
        for (i in listeners.indices.reversed()) {
            listeners[i].onStateChanged(did, propName, value, time, type)
        }
    }

    /**
     * Same contract as dispatchStateChange but calls onTimeChanged; it also sets the dirty state,
     * so time-only updates get saved.
     */
    private fun dispatchTimeChange(did: String?, propName: String?, value: Any?, time: Long, type: Byte) {
        state = STATE_MODIFY
        val listeners = synchronized(mStateChangedListener) { ArrayList(mStateChangedListener) }
        for (i in listeners.indices.reversed()) {
            listeners[i].onTimeChanged(did, propName, value, time, type)
        }
    }

    /**
     * Normalizes incoming times. Positive values go through NumberUtils.checkTime, local set calls
     * without a time get the current clock, and all other types get 0.
     */
    private fun checkTime(time: Long, type: Byte): Long {
        return if (time > 0) {
            NumberUtils.checkTime(time)
        } else if (type == TYPE_SET_SUCCESS || type == TYPE_SET_REQUEST) {
            System.currentTimeMillis()
        } else 0L
    }

    /**
     * Type codes travel with every notification; negative codes are failure kinds and take the
     * same rollback path as TYPE_SET_FAIL.
     */
    companion object {

        private const val TAG = "StateHolder"

        /**
         * Local write lifecycle: request is optimistic, success confirms and fail rolls back.
         */
        const val TYPE_SET_REQUEST: Byte = 1
        const val TYPE_SET_SUCCESS: Byte = 2
        const val TYPE_SET_FAIL: Byte = 3 // 多种异常
        /**
         * Specific failure reasons; any negative code is handled exactly like TYPE_SET_FAIL.
         */
        const val TYPE_FAIL_OFFLINE: Byte = -1
        const val TYPE_FAIL_TIMEOUT: Byte = -2
        const val TYPE_FAIL_NODEVICE: Byte = -3
        const val TYPE_FAIL_PARAM: Byte = -4
        const val TYPE_FAIL_ACCESS: Byte = -5
        /**
         * Remote reports: push is device-initiated and get is a read; both are checked against the
         * pending-request window and timestamps.
         */
        const val TYPE_PUSH: Byte = 4
        const val TYPE_GET: Byte = 5

        /**
         * Ordered values; loadPropsFromLocal relies on STATE_INIT and STATE_INVALID being below
         * STATE_LOADED.
         */
        private const val STATE_INVALID: Byte = -1
        private const val STATE_INIT: Byte = 0
        private const val STATE_LOADED: Byte = 1 //沿用历史数据
        private const val STATE_CHECK: Byte = 2
        private const val STATE_MODIFY: Byte = 3 //Modify 需要保存
        private const val STATE_SAVED: Byte = 4 //在工作线程中

        /**
         * Log label for a state byte, with padding spaces already in each name.
         */
        private fun getStateName(type: Byte): String {
            return when (type) {
                STATE_INVALID -> " invalid "
                STATE_INIT -> " init "
                STATE_LOADED -> " loaded "
                STATE_CHECK -> " check "
                STATE_MODIFY -> " modify "
                STATE_SAVED -> " saved "
                else -> " type $type"
            }
        }

        /**
         * Log label for a type code; codes not listed print as set_fail when negative and as
         * TYPE_SET_FAIL with the number otherwise, for example 0 prints TYPE_SET_FAIL(0).
         */
        private fun getTypeName(type: Byte): String {
            return when (type) {
                TYPE_SET_REQUEST -> "set_request"
                TYPE_SET_SUCCESS -> "set_success"
                TYPE_SET_FAIL -> "set_fail"
                TYPE_PUSH -> "type_push"
                TYPE_GET -> "type_get"
                else -> if (type != TYPE_SET_FAIL && type >= 0) "TYPE_SET_FAIL($type)" else "set_fail"
            }
        }

        /**
         * Builds the fixed cache path under the app files directory on each call, and creates an
         * empty file if none exists yet.
         */
        private fun getCacheFile(): File {
            return File(FileUtils.getAppFilesDir(MiJiaEnvironment.getAppContext()).toString() + File.separator + "_StateHolder")
                .also {
                    // Creation errors are only logged; the File is returned anyway, and the later
                    // read or write handles it as it finds it.
                    if (!it.exists()) {
                        it.parentFile?.mkdir()
                        try {
                            it.createNewFile()
                        } catch (e: Throwable) {
                            MiJiaLog.writeLogOnAll(LogType.DEVICE_CONTROL, TAG, Log.getStackTraceString(e))
                        }
                    }
                }
        }
    }
}
