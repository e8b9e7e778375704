/*
 * Wraps a cross-process IStateHolder taken from ProcessDataShareManager. It forwards property
 * reads, notifications and cache saves to that holder, and relays the holder's change callbacks to
 * local listeners on the main thread. When shared data arrives, accept selects the holder and
 * registers a relay. It then loads local props on a worker thread and sets the ready flag, which
 * releases Watchers queued through isReadyListener. Until mShare is set, accessors return null or
 * 0 and notifications are dropped, and exceptions from the holder are logged and swallowed. Device
 * overloads key by DeviceUtils.getSpecDid, so split sub-devices read their parent's props.
 */
package com.xiaomi.smarthome.state

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.xiaomi.process.CacheData
import com.xiaomi.process.ProcessDataShareManager
import com.xiaomi.smarthome.IReadyCallback
import com.xiaomi.smarthome.device.Device
import com.xiaomi.smarthome.devicesubscribe.OnSubscribeListener
import com.xiaomi.smarthome.library.common.util.CommonUtil
import com.xiaomi.smarthome.library.log.LogType
import com.xiaomi.smarthome.library.log.MiJiaLog
import com.xiaomi.smarthome.library.util.GlobalHandlerManager
import com.xiaomi.smarthome.newui.utils.DeviceUtils
import com.xiaomi.smarthome.utils.UpdateWatcher
import com.xiaomi.smarthome.utils.Watcher
import org.json.JSONArray
import org.json.JSONException

class SmartHomePropManager private constructor() : IReadyCallback, OnSubscribeListener,
    Watcher<CacheData> {

    /**
     * Null until accept runs; every forwarding method goes through `?.` on it.
     */
    private var mShare: IStateHolder? = null
    private val readyWatcher = UpdateWatcher<Int>()
    /**
     * Read and written only while holding readyWatcher's monitor, which pairs with the check in
     * isReadyListener.
     */
    private var mReady = false
    /**
     * Changed under `synchronized(this)`, and read from last to first on the main thread.
     */
    private val mStateChangedListener = ArrayList<OnStateChangedListener>()

    init {
        // Registration makes accept run whenever shared process data is updated.
        ProcessDataShareManager.getInstance().registUpdateListener(this)
        // The observer is added on the main thread, and props are persisted each time the whole
        // process goes to the background.
        CommonUtil.runMainThread({
            ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onPause(owner: LifecycleOwner) {
                    savePropsCache()
                }
            })
        })
    }

    companion object {

        @JvmStatic
        val instance: SmartHomePropManager by lazy {
            SmartHomePropManager()
        }

        /**
         * Type codes carried with each state change; the negative values below mark specific
         * failures.
         */
        const val TYPE_SET_REQUEST: Byte = 1
        const val TYPE_SET_SUCCESS: Byte = 2
        const val TYPE_SET_FAIL: Byte = 3
        const val TYPE_PUSH: Byte = 4
        const val TYPE_GET: Byte = 5

        // 设备离线
        const val TYPE_FAIL_OFFLINE: Byte = -1

        /**
         * 超时
         */
        const val TYPE_FAIL_TIMEOUT: Byte = -2

        /**
         * 设备不存在
         **/
        const val TYPE_FAIL_NODEVICE: Byte = -3

        /**
         *  无效入参
         */
        const val TYPE_FAIL_PARAM: Byte = -4

        /**
         * 权限不足
         */
        const val TYPE_FAIL_ACCESS: Byte = -5

        const val TAG = "SmartHomePropManager"

        /**
         * 将底层错误码映射为状态类型，未知错误码按设置失败处理
         */
        @JvmStatic
        fun getErrorCode(fail: Int): Byte {
            // Any code not listed falls back to TYPE_SET_FAIL, and two different codes both map to
            // TYPE_FAIL_ACCESS. For example, getErrorCode(-704042011) returns TYPE_FAIL_OFFLINE,
            // while getErrorCode(-1) returns TYPE_SET_FAIL.
            return when (fail) {
                -704083036 -> {
                    TYPE_FAIL_TIMEOUT
                }

                -704042011 -> {
                    TYPE_FAIL_OFFLINE
                }

                -704042001 -> {
                    TYPE_FAIL_NODEVICE
                }

                -704030013 -> {
                    TYPE_FAIL_ACCESS
                }

                -704002000 -> {
                    TYPE_FAIL_PARAM
                }

                -704030023 -> {
                    TYPE_FAIL_ACCESS
                }

                else -> {
                    TYPE_SET_FAIL
                }
            }
        }
    }

    override fun accept(t: CacheData) {
        // Selects the holder again on each update, replacing any earlier reference.
        mShare = ProcessDataShareManager.getInstance().select(IStateHolder::class.java)

        mShare?.apply {
            try {
                registerStateChangedListener(object : OnStateChangedListener.Stub() {
                    override fun onStateChanged(
                        did: String?,
                        prop: String?,
                        value: Any?,
                        time: Long,
                        type: Byte
                    ) {
                        // Holder callbacks may come on a binder thread, so they are posted to the
                        // main thread before local listeners see them.
                        CommonUtil.runMainThread {
                            dispatchStateChanged(did, prop, value, time, type)
                        }
                    }

                    override fun onTimeChanged(
                        did: String?,
                        prop: String?,
                        value: Any?,
                        time: Long,
                        type: Byte
                    ) {
                        CommonUtil.runMainThread {
                            // Iterates backward so a listener that removes itself during the
                            // callback does not shift the entries still to be visited.
                            for (i in mStateChangedListener.size - 1 downTo 0) {
                                mStateChangedListener[i].onTimeChanged(did, prop, value, time, type)
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                MiJiaLog.writeLogOnAll(
                    LogType.CARD,
                    "SmartHomePropManager.registerStateChangedListener",
                    Log.getStackTraceString(e)
                )
            }
        }

        CommonUtil.runOnThread(GlobalHandlerManager.getInstance().getGlobalWorkerHandler()) {
            try {
                // Runs off the main thread; if loading throws, the error is logged and readiness
                // is still set below, so waiters are released.
                mShare?.loadPropsFromLocal()
            } catch (e: Exception) {
                MiJiaLog.writeLogOnAll(
                    LogType.CARD,
                    "SmartHomePropManager.loadPropsFromLocal",
                    Log.getStackTraceString(e)
                )
            }
            synchronized(readyWatcher) {
                mReady = true
            }
            // Called outside the lock; the Watchers registered while not ready receive 0.
            readyWatcher.dispatchUpdateAndClear(0)
        }
        MiJiaLog.writeLogOnAll(
            LogType.CARD,
            TAG,
            "SmartHomePropManager.accept ${mShare.toString()}"
        )
    }

    fun dispatchStateChanged(
        did: String?,
        prop: String?,
        value: Any?,
        time: Long,
        type: Byte
    ) {
        // Backward order, so a listener can unregister itself during its own callback.
        for (i in mStateChangedListener.size - 1 downTo 0) {
            mStateChangedListener[i].onStateChanged(did, prop, value, time, type)
        }
    }

    fun savePropsCache() {
        try {
            mShare?.savePropsCache()
        } catch (e: Exception) {
            MiJiaLog.writeLogOnAll(
                LogType.CARD,
                "SmartHomePropManager.savePropsCache",
                Log.getStackTraceString(e)
            )
        }
    }

    fun getPropsMap(did: String?): Map<String, ValueEntry>? {
        // Stays null when there is no holder yet or the holder call throws.
        var ret: Map<String, ValueEntry>? = null
        try {
            mShare?.apply {
                ret = getPropsMap(did)
            }
        } catch (e: Exception) {
            MiJiaLog.writeLogOnAll(
                LogType.CARD,
                "SmartHomePropManager.getPropsMap",
                Log.getStackTraceString(e)
            )
        }
        return ret
    }

    fun getPropsMap(device: Device?): Map<String, ValueEntry>? {
        // Maps a split sub-device to its parent's did before the lookup.
        return getPropsMap(DeviceUtils.getSpecDid(device))
    }

    fun getProp(did: String?, prop: String?): ValueEntry? {
        var ret: ValueEntry? = null
        try {
            mShare?.apply {
                ret = getProp(did, prop)
            }
        } catch (e: Exception) {
            MiJiaLog.writeLogOnAll(
                LogType.CARD,
                "SmartHomePropManager.getProp",
                Log.getStackTraceString(e)
            )
        }
        return ret
    }

    fun getProp(device: Device?, prop: String?): ValueEntry? {
        return getProp(DeviceUtils.getSpecDid(device), prop)
    }

    fun getPropValue(device: Device?, prop: String?): Any? {
        return getProp(device, prop)?.getValue()
    }

    fun getPropTimeMillis(device: Device?, prop: String?): Long {
        return getPropTimeMillis(DeviceUtils.getSpecDid(device), prop)
    }

    fun getRequestTimeMillis(device: Device?, prop: String?): Long {
        return getRequestTimeMillis(DeviceUtils.getSpecDid(device), prop)
    }

    fun getPropValue(did: String?, prop: String?): Any? {
        return getProp(did, prop)?.getValue()
    }

    fun getPropTimeMillis(did: String?, prop: String?): Long {
        // Returns 0L both when no entry exists and when there is no holder.
        return getProp(did, prop)?.time ?: 0L
    }

    fun getRequestTimeMillis(did: String?, prop: String?): Long {
        return getProp(did, prop)?.requestTime ?: 0L
    }

    fun removePropMap(did: String?) {
        try {
            mShare?.apply {
                removePropMap(did)
            }
        } catch (e: Exception) {
            MiJiaLog.writeLogOnAll(
                LogType.CARD,
                "SmartHomePropManager.removePropMap",
                Log.getStackTraceString(e)
            )
        }
    }

    fun notifyPropChangedListener(
        device: Device?,
        prop: String?,
        value: Any?,
        type: Byte
    ): Any? {
        return notifyPropChangedListener(DeviceUtils.getSpecDid(device), prop, value, type)
    }

    fun notifyPropChangedListener(
        did: String?,
        prop: String?,
        value: Any?,
        type: Byte
    ): Any? {
        // Passes a time of 0L when the caller gives none.
        return notifyPropChangedListener(did, prop, value, 0L, type)
    }

    fun notifyPropChangedListener(
        device: Device?,
        prop: String?,
        value: Any?,
        time: Long,
        type: Byte
    ): Any? {
        return notifyPropChangedListener(DeviceUtils.getSpecDid(device), prop, value, time, type)
    }

    fun notifyPropChangedListener(
        did: String?,
        prop: String?,
        value: Any?,
        time: Long,
        type: Byte
    ): Any? {
        // Returns whatever the holder returns, or null if there is no holder or the call fails.
        var ret: Any? = null
        try {
            mShare?.apply {
                ret = notifyPropChangedListener(did, prop, value, time, type)
            }
        } catch (e: Exception) {
            MiJiaLog.writeLogOnAll(
                LogType.CARD,
                "SmartHomePropManager.notifyPropChangedListener",
                Log.getStackTraceString(e)
            )
        }
        return ret
    }

    fun registerStateChangedListener(l: OnStateChangedListener?) {
        synchronized(this) {
            // Null and duplicate listeners are ignored, so each listener is notified at most once
            // per change.
            if (l != null && !mStateChangedListener.contains(l)) {
                mStateChangedListener.add(l)
            }
        }
    }

    fun unregisterStateChangedListener(l: OnStateChangedListener?) {
        synchronized(this) {
            mStateChangedListener.remove(l)
        }
    }
    override fun onReceive(did: String?, model: String?, props: JSONArray) {
        val length = props.length()
        for (i in 0 until length) {
            // Entries that are not JSON objects are skipped, as are objects whose key is missing
            // or null.
            props.optJSONObject(i)?.also { prop ->
                if (!prop.isNull("key")) {
                    var value = prop.opt("value")
                    val key = prop.optString("key")
                    // A missing time becomes 0.
                    val time = prop.optLong("time", 0)
                    try {
                        if (!key.startsWith("event.")) {
                            //如果不是event就取一层节点
                            if (value is JSONArray && value.length() > 0) {
                                // A non-event prop keeps only its first element, so
                                // {"key":"prop.2.1","value":[true]} notifies true. Event keys keep
                                // the whole array, and empty arrays pass through unchanged.
                                value = value.get(0)
                            }
                        }
                    } catch (e: JSONException) {
                        MiJiaLog.writeLogOnAll(LogType.CARD,TAG, "onSubscribedValueChanged error：" + Log.getStackTraceString(e))
                    }
                    // Each array entry gives its own TYPE_PUSH notification through the holder.
                    notifyPropChangedListener(did, key, value, time, TYPE_PUSH)
                }
            }
        }
    }

    override fun isReadyListener(autoRequest: Boolean, runnable: Watcher<Int>) {
        // Once the local prop load has finished the callback runs at once. Until then it waits
        // for readyWatcher.
        val ready = synchronized(readyWatcher) {
            // Checking and registering under the same lock that guards the mReady write means the
            // worker cannot dispatch between the check and the registration, so no Watcher is
            // missed.
            if (!mReady) {
                readyWatcher.registUpdateListener(runnable)
            }
            mReady
        }
        if (ready) {
            // Invoked outside the lock, with the same 0 value that the worker dispatches.
            runnable.accept(0)
        }
    }
}
