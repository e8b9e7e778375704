/*
 * Keeps one process of the app as the owner of the real CacheData implementations and gives every
 * other process binder proxies to them. On construction it registers a receiver, limited to this
 * package, for a request action and a response action, and then runs initData on a single-thread
 * dispatcher. initData takes an exclusive file lock and reads the pid stored in the lock file. If
 * that pid is a running app process, it broadcasts a request. Otherwise it writes its own pid,
 * builds the implementations and broadcasts them. Proxy holders link to each binder's death, which
 * clears their data and reruns initData.
 */
package com.xiaomi.process

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import android.util.Log
import com.xiaomi.smarthome.frame.process.ProcessUtil
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.common.util.CloseUtils
import com.xiaomi.smarthome.utils.LiveUpdateWatcher
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.channels.FileLock
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch

class ProcessDataShareManager private constructor() : LiveUpdateWatcher<CacheData>(), IBinder.DeathRecipient {
    companion object {
        private const val TAG = "ProcessDataShareManager"
        private const val ACTION_RESPONSEBINDER = "ProcessDataShareManager_binder"
        private const val ACTION_REQUESTPROXY = "ProcessDataShareManager_create"

        /**
         * A synchronized lazy value lets concurrent first calls create only one instance, so each
         * process registers the receiver and starts initData once.
         */
        private val lazyInstance = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            ProcessDataShareManager()
        }

        @JvmStatic
        fun getInstance(): ProcessDataShareManager {
            return lazyInstance.value
        }
    }

    /**
     * One thread runs every initData pass, including reruns after binderDied, so passes within a
     * process never overlap; the file lock keeps separate processes apart.
     */
    private val singleDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor().asCoroutineDispatcher()

    init {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_RESPONSEBINDER)
        intentFilter.addAction(ACTION_REQUESTPROXY)
        val appContext = MiJiaEnvironment.getAppContext()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ACTION_REQUESTPROXY) {
                    // The value is read once so that the null check, the type check and the parcel
                    // all use the same data.
                    val cacheData = mCache
                    // Only the owner answers a request, so proxy holders never pass their proxies
                    // on.
                    if (cacheData != null && cacheData.type == CacheData.TYPE_IMPL) {
                        val responseIntent = Intent(ACTION_RESPONSEBINDER)
                            .putExtra(TAG, cacheData)
                            .setPackage(appContext.packageName)
                        // This broadcast also reaches the sender's own receiver, which ignores it
                        // there only once mCache is set.
                        appContext.sendBroadcast(responseIntent)

                        Log.i(
                            TAG,
                            "response binderImpl ${mCache?.cache?.size} ${ProcessUtil.getCurrentProcessName(appContext)}"
                        )
                    }
                } else if (intent.action == ACTION_RESPONSEBINDER) {
                    // Only the first response is taken; responses that arrive while data is held
                    // are dropped.
                    if (mCache == null) {
                        try {
                            // Unparceling runs CacheData(parcel), which can throw if a key has no
                            // factory here; the Throwable catch below logs that case.
                            val serializable: CacheData? = intent.getParcelableExtra(TAG)
                            // The linking below reads mCache right after this call, so it depends
                            // on dispatchUpdate having stored the received data there.
                            dispatchUpdate(serializable)
                            mCache?.cache?.forEach {
                                try {
                                    // Registers this manager on each proxy, so binderDied fires
                                    // when the owner process dies.
                                    it.value.asBinder().linkToDeath(this@ProcessDataShareManager, 0)
                                } catch (re: RemoteException) {
                                    Log.e(
                                        TAG,
                                        "onReceive binderProxy ${Log.getStackTraceString(re)} ${
                                            ProcessUtil.getCurrentProcessName(
                                                appContext
                                            )
                                        }"
                                    )
                                }
                            }
                            Log.i(
                                TAG,
                                "onReceive binderProxy ${mCache?.cache?.size} ${ProcessUtil.getCurrentProcessName(appContext)}"
                            )
                        } catch (t: Throwable) {
                            Log.e(
                                TAG,
                                "onReceive error $intent",
                                t
                            )
                        }
                    }
                }
            }
        }
        // Android 13 and later accept the RECEIVER_NOT_EXPORTED flag; older versions guard the
        // receiver with a permission string instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, intentFilter, "${appContext.packageName}.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
        // initData starts only after registration, so a response to its request cannot arrive
        // before the receiver exists.
        initData()
    }

    private fun initData() {
        CoroutineScope(singleDispatcher).launch {
            // Checked on the dispatcher thread, so a pass that runs after data has arrived does
            // nothing.
            if (mCache == null) {
                try {
                    val appContext = MiJiaEnvironment.getAppContext()
                    // The lock file holds the pid of the process that owns the implementations
                    val lockFile = File(appContext.cacheDir, "$TAG.lock")
                    try {
                        // If another process creates the file first, createNewFile returns false;
                        // an IOException is only logged, and opening the file still goes ahead.
                        if (!lockFile.exists() && lockFile.createNewFile()) {
                            Log.i(
                                TAG,
                                "create file lock"
                            )
                        }
                    } catch (e: IOException) {
                        Log.e(
                            TAG,
                            "fatal",
                            e
                        )
                    }
                    var lock: FileLock? = null
                    val randomAccessFile = try {
                        // In rwd mode content writes reach storage synchronously, so the pid is on
                        // disk before the lock is released.
                        RandomAccessFile(lockFile, "rwd")
                    } catch (e: Exception) {
                        Log.e(
                            TAG,
                            "fatal",
                            e
                        )
                        CloseUtils.closeIO(null, null, null)
                        return@launch
                    }
                    val channel = try {
                        randomAccessFile.channel
                    } catch (e: Exception) {
                        Log.e(
                            TAG,
                            "fatal",
                            e
                        )
                        CloseUtils.closeIO(null, null, randomAccessFile)
                        return@launch
                    }
                    try {
                        // lock() blocks this thread until no other process holds the lock, so
                        // processes read and claim the owner pid one at a time.
                        lock = channel.lock()
                        Log.i(TAG, "createData flock $lockFile")
                    } catch (e: Exception) {
                        Log.e(
                            TAG,
                            "fatal",
                            e
                        )
                        CloseUtils.closeIO(channel, lock, randomAccessFile)
                        return@launch
                    }
                    // An empty file means no owner yet; -1 never equals a real pid, so the claim
                    // path follows. Otherwise the first four bytes are read as an int.
                    val theData = if (randomAccessFile.length() == 0L) -1 else randomAccessFile.readInt()
                    val currentProcessName = ProcessUtil.getCurrentProcessName(appContext)
                    val service = (appContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                    val appProcesses: List<ActivityManager.RunningAppProcessInfo> =
                        service.runningAppProcesses
                    // Example: the file holds 1234. If pid 1234 is listed, this process requests
                    // proxies. If it has died and is not listed, this process takes over
                    // ownership.
                    for (info in appProcesses) {
                        if (theData == info.pid) {
                            CloseUtils.closeIO(channel, lock, randomAccessFile)
                            Log.i(
                                TAG,
                                "request type_proxy $theData $currentProcessName ${info.importance} ${mCache != null}"
                            )
                            // Rechecked because a response may have arrived while this pass waited
                            // for the lock.
                            if (mCache == null) {
                                val responseIntent = Intent(ACTION_REQUESTPROXY).setPackage(appContext.packageName)
                                appContext.sendBroadcast(responseIntent)
                            }
                            return@launch
                        }
                    }
                    // readInt moved the file pointer to 4, so seeking back to 0 overwrites the old
                    // pid in place instead of appending after it.
                    randomAccessFile.seek(0)
                    randomAccessFile.writeInt(Process.myPid())
                    val cacheData = CacheData()
                    CloseUtils.closeIO(channel, lock, randomAccessFile)
                    Log.i(
                        TAG,
                        "createData success $theData $currentProcessName"
                    )
                    dispatchUpdate(cacheData)
                    // This broadcast also serves processes whose request arrived after the lock
                    // was released but before mCache was set here, when the receiver could not yet
                    // answer.
                    val responseIntent = Intent(ACTION_RESPONSEBINDER)
                        .putExtra(TAG, cacheData)
                        .setPackage(appContext.packageName)
                    appContext.sendBroadcast(responseIntent)
                } catch (t: Throwable) {
                    Log.e(
                        TAG,
                        "fatal",
                        t
                    )
                }
            }
        }
    }

    /**
     * Runs when an owner binder dies. Every linked binder can trigger it, but the check in
     * initData turns later passes into no-ops once new data is set. Under the lock the dead pid no
     * longer matches a running process, so one surviving process claims ownership.
     */
    override fun binderDied() {
        Log.i(
            TAG,
            "binderDied ${ProcessUtil.getCurrentProcessName(MiJiaEnvironment.getAppContext())}"
        )
        mCache = null
        initData()
    }

    fun <T> select(k: Class<T>): T? {
        // The key is the class name, matching the keys in ProcessInitData.factory; the result is
        // null until data has arrived or when the name has no entry.
        return mCache?.cache?.get(k.name) as? T
    }
}
