/*
 * Coordinates readiness checks over a registry of sources keyed by flag bit, each listing the
 * types it depends on. check or isReady builds an AllReadyCallback, splits its mask into registry
 * keys and asks each through the private isReady. Only the first requester of an idle entry
 * resolves that entry's dependencies recursively, creates its source and awaits its report; later
 * requesters queue in the entry's InstanceHolder until setReadyCallback fans the result out. A
 * result of 0 means ready, and any other value is the failing type code. clearReady resets an
 * entry and, in turn, every entry that depends on it.
 */
package com.xiaomi.smarthome.controls

import android.os.Handler
import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.xiaomi.smarthome.IReadyCallback
import com.xiaomi.smarthome.IReadyCallback.Companion.CHECK_WAIT
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.common.util.CommonUtil
import com.xiaomi.smarthome.library.util.GlobalHandlerManager
import com.xiaomi.smarthome.newui.utils.NumberUtils
import com.xiaomi.smarthome.utils.Watcher
import kotlin.jvm.JvmStatic

class AllReadyCallback private constructor(

    private val autoRequest: Int,

    private val allCheckType: Int

) : IReadyCallback, DefaultLifecycleObserver, (Int) -> Boolean {

    /**
     * Limits the verbose accept logs in invoke to non-release builds.
     */
    private val debug = !MiJiaEnvironment.isReleaseBuildType()

    /**
     * Thread for delivering results; when null, invoke uses the global handler.
     */
    private var handler: Handler? = null

    private var listener: Watcher<Int>? = null

    private var runnable: Runnable? = null

    /**
     * One registry entry, shared by all requesters. status is STATUS_INIT, STATUS_WAIT, 0 when
     * ready, or the positive failing type code after a failure; callback pairs each waiting
     * requester with its autoRequest.
     */
    class InstanceHolder(

        val creater: () -> IReadyCallback,

        val type: Int,

        val deps: Array<Int>

    ) {

        var status: Int = STATUS_INIT

        var callback = ArrayList<Pair<(Int) -> Boolean, Int>>()

        /**
         * Returns STATUS_INIT only to the caller that must start the check, so at most one check
         * runs per entry. WAIT queues the caller; a ready entry returns 0 without queuing.
         */
        fun checkAndSet(autoRequest: Int, runnable: (Int) -> Boolean): Int = synchronized(this) {

            // not started yet, or failed before (status holds the failing type): start again
            if (status == STATUS_INIT || status > STATUS_READY) {

                status = STATUS_WAIT

                callback.add(runnable to autoRequest)

                return STATUS_INIT

            }

            if (status == STATUS_WAIT) {

                callback.add(runnable to autoRequest)

            }

            status

        }

        fun isAutoRequest(): Boolean {

            return callback.any { isAutoRequest(type, it.second) }

        }

        /**
         * Status and the callback list change under the lock, but the callbacks run after it is
         * released, so a callback can re-enter this entry.
         */
        fun setReadyCallback(result: Int) {

            val callback = synchronized(this) {

                // On success every callback is taken and the list emptied. On failure all
                // callbacks still run, in reverse order, yet only those registered with
                // CHECK_ERROR are removed; the others stay queued and also hear later results.
                val call = if (result == IReadyCallback.CHECK_WAIT) {

                    this.callback.map { it.first }.apply {

                        this@InstanceHolder.callback.clear()

                    }

                } else {

                    // Walking indices from last to first keeps removeAt from shifting entries not
                    // yet visited.
                    this.callback.withIndex().reversed().map { (index, pair) ->

                        if (pair.second == IReadyCallback.CHECK_ERROR) {

                            this.callback.removeAt(index)

                            pair.first

                        } else {

                            pair.first

                        }

                    }

                }

                status = result

                call

            }

            callback.forEach {

                it.invoke(result)

            }

        }

        /**
         * Returns true when the entry held any state other than STATUS_INIT, so clearReady knows
         * whether to cascade.
         */
        fun resetStatus() = synchronized(this) {

            val flag = status == STATUS_INIT

            status = STATUS_INIT

            !flag

        }

    }

    /**
     * A listener post still queued re-reads the field and is skipped; a runnable already posted
     * still runs.
     */
    fun cancel() {

        runnable = null

        listener = null

    }

    companion object {

        const val TAG = "AllReadyCallback"

        private const val STATUS_WAIT = -2

        private const val STATUS_INIT = -3

        private const val STATUS_READY = IReadyCallback.CHECK_WAIT

        private val allAvailable = HashMap<Int, InstanceHolder>()

        /**
         * Replaces any earlier entry for this index, dropping its status and queued callbacks.
         */
        fun putInstance(

            index: Int,

            deps: Array<Int>,

            creater: () -> IReadyCallback

        ) {

            allAvailable[index] = InstanceHolder(

                creater,

                index,

                deps

            )

        }

        /**
         * Default mask CARD | HOME | DEVICE = 0x200 | 0x40 | 0x20 = 0x260.
         */
        @JvmStatic
        fun check(

            runnable: Runnable?

        ) = check(IReadyCallback.CARD or IReadyCallback.HOME or IReadyCallback.DEVICE, runnable)

        /**
         * autoRequest 0 lets no source auto-request and makes invoke reject failures, so the
         * runnable runs only once every checked type is ready.
         */
        @JvmStatic
        fun check(

            check: Int,

            runnable: Runnable?

        ) = AllReadyCallback(

            IReadyCallback.CHECK_WAIT,

            check

        ).apply {

            this.runnable = runnable

            isDependencyReady(

                autoRequest,

                NumberUtils.split(allCheckType).toTypedArray(),

                this

            )

        }

        @JvmStatic
        fun isReady(

            listener: Watcher<Int>?

        ) = isReady(IReadyCallback.CARD or IReadyCallback.HOME or IReadyCallback.DEVICE, listener)

        /**
         * CHECK_ALL lets every checked type auto-request.
         */
        @JvmStatic
        fun isReady(

            check: Int,

            listener: Watcher<Int>?

        ) = isReady(

            IReadyCallback.CHECK_ALL,

            check,

            listener

        )

        @JvmStatic
        fun isReady(

            autoRequest: Int,

            check: Int,

            listener: Watcher<Int>?

        ) = isReady(

            autoRequest,

            check,

            null,

            listener

        )

        /**
         * A non-zero autoRequest makes invoke accept failures, so the listener also receives the
         * first failing type code, which ends the wait.
         */
        @JvmStatic
        fun isReady(

            autoRequest: Int,

            check: Int,

            handler: Handler?,

            listener: Watcher<Int>?

        ) = AllReadyCallback(

            autoRequest,

            check

        ).apply {

            this.listener = listener

            this.handler = handler

            isDependencyReady(

                this.autoRequest,

                NumberUtils.split(allCheckType).toTypedArray(),

                this

            )

        }

        /**
         * An unregistered key is logged and reported as ready (0).
         */
        private fun isReady(

            autoRequest: Int,

            index: Int,

            runnable: (Int) -> Boolean

        ) {

            val item = allAvailable[index]

            if (item == null) {

                Log.e(
                    TAG,
                    "isReady fatal $index $allAvailable ${Exception().stackTraceToString()}"
                )

                runnable.invoke(CHECK_WAIT)

                return

            }

            val indexText = "0x${index.toString(16)}"

            // STATUS_INIT means this caller starts the check. It resolves the dependencies first,
            // then creates the source, with auto-request on when this caller's mask covers the
            // type.
            when (val status = item.checkAndSet(autoRequest, runnable)) {

                STATUS_INIT -> {

                    Log.i(
                        TAG,
                        "start dep index $indexText " +

                                item.deps.joinToString(",") +

                                " autoRequest $autoRequest"
                    )

                    isDependencyReady(

                        autoRequest,

                        item.deps,

                        {

                            if (it == CHECK_WAIT) {

                                val current = item.creater.invoke()

                                Log.i(
                                    TAG,
                                    "start index $indexText $current autoRequest $autoRequest"
                                )

                                current.isReadyListener(

                                    isAutoRequest(item.type, autoRequest),

                                    {

                                        // A null or non-zero report is stored as this entry's own
                                        // index, so waiters learn which type failed; e.g. type
                                        // 0x40 failing stores status 0x40.
                                        if (it == null || it != CHECK_WAIT) {

                                            Log.i(
                                                TAG,
                                                "end index $indexText fail $it error code $it"
                                            )

                                            item.setReadyCallback(index)

                                        } else {

                                            Log.i(
                                                TAG,
                                                "end index $indexText $it"
                                            )

                                            item.setReadyCallback(it)

                                        }

                                    }

                                )

                            } else {

                                // A dependency's failure code is stored unchanged, so it travels
                                // up to every dependent.
                                item.setReadyCallback(it)

                                Log.i(
                                    TAG,
                                    "end index $indexText dep fail $it"
                                )

                            }

                            true

                        })

                }

                // A check is already running; checkAndSet queued the callback for
                // setReadyCallback.
                STATUS_WAIT -> {

                    Log.i(
                        TAG,
                        "wait index $indexText ${item.callback.size}"
                    )

                }

                // Already ready, so the caller is answered at once without queuing.
                CHECK_WAIT -> {

                    runnable.invoke(CHECK_WAIT)

                }

                else -> {

                    runnable.invoke(status)

                }

            }

        }

        /**
         * Calls runnable with 0 once every dependency is ready, or offers it a failure; an empty
         * array counts as ready at once.
         */
        private fun isDependencyReady(

            autoRequest: Int,

            deps: Array<Int>,

            runnable: (Int) -> Boolean

        ) {

            if (deps.isEmpty()) {

                runnable.invoke(CHECK_WAIT)

                return

            }

            // Pending set shared by the per-dependency callbacks, which may run on different
            // threads, hence the locking.
            val list = deps.toMutableList()

            deps.forEach {

                isReady(autoRequest, it) { result ->

                    if (result == CHECK_WAIT) {

                        // remove returns false once the item is gone or the list was cleared, so 0
                        // fires at most once; e.g. deps [0x04, 0x10]: 0x04 ready leaves [0x10],
                        // then 0x10 empties the list and fires.
                        val isReady = synchronized(list) {

                            list.remove(it) && list.isEmpty()

                        }

                        if (isReady) {

                            runnable.invoke(result)

                        }

                    } else if (synchronized(list) { list.isNotEmpty() } && runnable.invoke(result)) {

                        // A failure is offered only while dependencies are pending. If runnable
                        // accepts it, clearing the list mutes every later result; if it rejects
                        // it, the wait for success goes on.
                        synchronized(list) {

                            list.clear()

                        }

                    }

                    true

                }

            }

        }

        /**
         * Returns the status read before any start, so the first call on an idle type gives false.
         * It also starts a check whose CHECK_ERROR requester is dropped on failure. An
         * unregistered type returns false and starts nothing.
         */
        @JvmStatic
        fun isReadyItem(cta: Int): Boolean {

            val item = allAvailable[cta]

            val status = item?.status

            if (status == STATUS_INIT) {

                isReady(IReadyCallback.CHECK_ERROR, cta, null)

            }

            return status == STATUS_READY

        }

        /**
         * 改变某 ready 状态
         * @notice 非线程安全
         */
        @JvmStatic
        fun clearReady(

            type: Int

        ) {

            // The cascade runs only when the entry changed, which also stops recursion on
            // dependency cycles; e.g. if 0x40 lists 0x20, clearing 0x20 also clears 0x40.
            allAvailable[type]?.run {

                if (resetStatus()) {

                    Log.i(
                        TAG,
                        "clearReady $type"
                    )

                    allAvailable.forEach { (target, creater) ->

                        if (creater.deps.contains(type)) {

                            clearReady(target)

                        }

                    }

                }

            }

        }

        /**
         * CHECK_ERROR (-1) has every bit set, so it is excluded explicitly; e.g. autoRequest 0x7ff
         * and type 0x20 give 0x20, so true, while 0 or -1 give false.
         */
        internal fun isAutoRequest(type: Int, autoRequest: Int) =

            autoRequest != IReadyCallback.NONE &&

                    IReadyCallback.CHECK_ERROR != autoRequest &&

                    autoRequest and type == type

    }

    /**
     * A no-op; this class only consumes results through invoke.
     */
    override fun isReadyListener(autoRequest: Boolean, runnable: Watcher<Int>) = Unit

    /**
     * Result sink for isDependencyReady. Returning false rejects a failure so the wait continues,
     * which happens only when autoRequest is 0. The listener gets every accepted code, but the
     * runnable runs only on 0, both through the chosen handler.
     */
    override fun invoke(status: Int): Boolean {

        if (status == CHECK_WAIT || autoRequest != CHECK_WAIT) {

            if (debug) Log.i(TAG, "accept $runnable $listener $status")

            val handler = GlobalHandlerManager.getInstance().globalHandler

            listener?.let {

                CommonUtil.runOnThread(this.handler ?: handler) {

                    listener?.accept(status)

                }
            }

            runnable?.takeIf { status == 0 }?.let {

                CommonUtil.runOnThread(this.handler ?: handler, it)

            }

        } else {

            if (debug) Log.i(TAG, "accept error wait $runnable $listener $status")

            return false

        }

        return true

    }

    /**
     * Lifecycle observers must be added on the main thread; once this is added, onDestroy cancels
     * delivery.
     */
    fun observer(lifeCycle: Lifecycle?) {

        CommonUtil.runMainThread {

            lifeCycle?.addObserver(this)

        }

    }

    /**
     * Prints as the listener when one is set, otherwise in the default form.
     */
    override fun toString(): String = listener?.toString() ?: super.toString()

    override fun onDestroy(owner: LifecycleOwner) = cancel()

}
