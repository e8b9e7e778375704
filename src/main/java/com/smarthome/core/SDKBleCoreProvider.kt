/*
 * Implements the BLE core provider interface, which the Bluetooth layer calls for model and
 * product lookups, logging, account identity, server requests and firmware downloads. Many queries
 * delegate to the plugin-device manager or the account manager, and others return fixed answers.
 * sendSmartHomeRequest turns a BleNetRequest into a NetRequest, sends it through the RC4 API and
 * maps the result or error onto the BleNetCallback. A firmware download creates a fresh file under
 * the cache directory and streams an HTTP GET into it. Progress and the result are posted to the
 * main thread, and mHttpAsyncHandlers tracks in-flight downloads by URL so duplicates are refused
 * and a cancel can find them.
 */
package com.smarthome.core

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Pair
import com.smarthome.core.modelconfig.PluginDeviceManager
import com.xiaomi.smarthome.bluetooth.Response
import com.xiaomi.smarthome.cache.BleCacheManager
import com.xiaomi.smarthome.core.entity.net.KeyValuePair
import com.xiaomi.smarthome.core.entity.net.NetError
import com.xiaomi.smarthome.core.entity.net.NetRequest
import com.xiaomi.smarthome.core.entity.net.NetResult
import com.xiaomi.smarthome.core.server.internal.NetCallback
import com.xiaomi.smarthome.core.server.internal.account.MiJiaAccountManager
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api
import com.xiaomi.smarthome.core.server.internal.bluetooth.IBleCoreProvider
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleDeleteDeviceCallback
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetCallback
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleNetRequest
import com.xiaomi.smarthome.core.server.internal.bluetooth.blecore.BleRpcCallback
import com.xiaomi.smarthome.device.Device
import com.xiaomi.smarthome.device.api.BleMeshFirmwareUpdateInfo
import com.xiaomi.smarthome.device.api.McuUpdateInfo
import com.xiaomi.smarthome.frame.AsyncCallback
import com.xiaomi.smarthome.framework.plugin.FileUtils
import com.xiaomi.smarthome.homeroom.model.Home
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.bluetooth.utils.BluetoothLog
import com.xiaomi.smarthome.library.common.imagecache.ImageCacheUtils
import com.xiaomi.smarthome.library.crypto.MD5Util
import com.xiaomi.smarthome.library.http.HttpApi
import com.xiaomi.smarthome.library.http.Request
import com.xiaomi.smarthome.library.http.async.FileAsyncHandler
import com.xiaomi.smarthome.library.http.async.HttpAsyncHandle
import com.xiaomi.smarthome.library.log.LogType
import com.xiaomi.smarthome.library.log.MiJiaLog
import org.json.JSONObject
import java.io.File
import java.net.URI
import java.util.ArrayList
import java.util.UUID

class SDKBleCoreProvider : IBleCoreProvider {

    /**
     * Adds progress reporting to a BLE response that carries a Bundle; in this class both
     * callbacks are delivered through mHandler.
     */
    interface UpgradeResponse : Response.BleResponse<Bundle> {
        fun onProgress(progress: Int)
    }

    val TAG: String = "smartCoreTest"

    /**
     * In-flight downloads keyed by URL. An entry is added after the request starts and is removed
     * on success, failure or cancel; while a key is present, another download of the same URL
     * fails with -13.
     */
    private val mHttpAsyncHandlers = mutableMapOf<String, UpgradeRequest>()

    /**
     * Bound to the main looper, so dispatchProgress and dispatchResponse deliver on the main
     * thread whatever thread the HTTP handler calls back on.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    override fun onBleCharacterChanged(
        mac: String?,
        service: UUID?,
        character: UUID?,
        value: ByteArray?
    ) {
        // The change is only logged; the value is not stored or forwarded.
        MiJiaLog.writeLogOnDebug(
            LogType.BLUETOOTH,
            TAG,
            "mac: $mac service: $service character: $character value $value"
        )
    }

    override fun getModelByProductId(pid: Int): String? {
        val modelByProductId =
            PluginDeviceManager.getInstance().getModelByProductId(pid)
        // Turns a null or empty lookup into "", so an unknown pid returns "" rather than null.
        return if (TextUtils.isEmpty(modelByProductId)) "" else modelByProductId
    }

    override fun getProductIdByModel(model: String?): Int {
        return PluginDeviceManager.getInstance().getProductIdByModel(model)
    }

    override fun getMiId(): String {
        return MiJiaAccountManager.getInstance().miId
    }

    override fun getPluginNameByModel(model: String?): String {
        return ""
    }

    override fun writeLogOnDebug(tag: String?, msg: String?) {
        MiJiaLog.writeLogOnDebug(LogType.BLUETOOTH, tag, msg)
    }

    override fun writeLogOnGrey(tag: String?, msg: String?) {
        MiJiaLog.writeLogOnGrey(LogType.BLUETOOTH, tag, msg)
    }

    override fun writeLogOnAll(tag: String?, msg: String?) {
        MiJiaLog.writeLogOnAll(LogType.BLUETOOTH,tag,msg);
    }

    override fun getBluetoothBindStyle(model: String?): Int {
        return 0
    }

    /**
     * Both branches yield (false, ""), so every MAC, empty or not, is reported as not a mesh
     * device.
     */
    override fun isMeshDevice(mac: String?): Pair<Boolean, String> {
        return if (TextUtils.isEmpty(mac)) {
            return Pair(false, "");
        } else {
            return Pair(false, "");
        }
    }

    override fun isPluginDevice(model: String?): Boolean {
        MiJiaLog.writeLogOnAll(LogType.BLUETOOTH,TAG,"isPluginDevice");
        return false
    }

    override fun getDeviceByDid(did: String?): Device? {
        MiJiaLog.writeLogOnAll(LogType.BLUETOOTH,TAG,"getDeviceByDid");
        return null
    }

    /**
     * The request must be non-null, because the !! below throws NullPointerException otherwise; a
     * null callback means the outcome is dropped.
     */
    override fun sendSmartHomeRequest(request: BleNetRequest?, callback: BleNetCallback?) {
        MiJiaLog.writeLogOnAll(
            LogType.BLUETOOTH, TAG, "sendSmartHomeRequest, request:$request"
        )
        val queryParams: MutableList<KeyValuePair> =
            ArrayList()
        // A null or empty query list adds no query parameters; otherwise each pair is copied into
        // a KeyValuePair in the same order.
        if (request!!.queryParams != null && request.queryParams.size > 0) {
            for (pair in request.queryParams) {
                queryParams.add(
                    KeyValuePair(
                        pair.key,
                        pair.value
                    )
                )
            }
        }
        val netRequest = NetRequest.Builder().method(
            request.method
        ).path(request.path).addQueries(queryParams).build()
        SmartHomeRc4Api.getInstance(SmartHomeSDK.context)
            .sendRequest(netRequest, object : NetCallback<NetResult?, NetError?> {
                override fun onSuccess(netResult: NetResult?) {
                    if (callback != null) {
                        if (netResult != null) {
                            callback.onSuccess(netResult.mResponse)
                        } else {
                            // -9999 is used for both a null result and a null error, so only the
                            // message tells the two cases apart.
                            callback.onFailed(-9999, "response is null")
                        }
                    }
                }

                override fun onFailure(netError: NetError?) {
                    if (callback != null) {
                        if (netError != null) {
                            callback.onFailed(netError.getCode(), netError.getDetail())
                        } else {
                            callback.onFailed(-9999, "error is null")
                        }
                    }
                }

                // Cached results are ignored; only the network success or failure reaches the
                // callback.
                override fun onCache(result: NetResult?) {}
            })
    }

    override fun delDeviceBatch(
        didList: MutableList<String>?,
        callback: BleDeleteDeviceCallback?
    ) {
        MiJiaLog.writeLogOnAll(LogType.BLUETOOTH,TAG,"delDeviceBatch");
        // Every call reports failure with an empty Bundle, and no device is deleted.
        callback?.onFailure(Bundle())
    }

    override fun getDeviceList(): MutableList<Device?>? {
        MiJiaLog.writeLogOnAll(LogType.BLUETOOTH,TAG,"getDeviceList");
        // Returns a new empty list on each call.
        return arrayListOf()
    }

    override fun isLockCanShare(did: String?): Boolean {
        TODO("Not yet implemented")
    }

    override fun isBluetoothGatewayDevice(model: String?): Boolean {
        return false;
    }

    override fun rpcAsync(did: String?, token: String?, msg: String?, callback: BleRpcCallback?) {
        // Every RPC fails at once with code -1 without contacting the device.
        callback?.onFailure(-1,"BleCoreProvider need implement");
    }

    override fun getMachineCode(): String {
        return "cn"
    }

    override fun isShareDevice(did: String?): Boolean {
        TODO("Not yet implemented")
    }

    override fun getCurrentHome(): Home? {
        return null
    }

    override fun getDeviceBluetoothSecurityChip(model: String?): Int {
        var pluginInfo = PluginDeviceManager.getInstance().getPluginInfo(model);
        // Gives the plugin's security-chip value, or -1 when the model has no plugin info or the
        // value is null.
        return pluginInfo?.mIsBluetoothSecurityChip?:-1;
    }

    override fun isBluetoothSecurityChipDevice(model: String?): Boolean {
        return false
    }

    override fun isInternationalServer(): Boolean {
        return false
    }

    override fun isEuropeServer(): Boolean {
        return false;
    }

    override fun isKuailianUseA4(): Boolean {
        TODO("Not yet implemented")
    }

    override fun isXiaoaiSupportA4(pid: String?): Boolean {
        TODO("Not yet implemented")
    }

    override fun initOneTimeContextBySelf(
        did: String?,
        interval: Int,
        digits: Int,
        callback: AsyncCallback<String?, com.xiaomi.smarthome.frame.Error?>
    ) {
        TODO("Not yet implemented")
    }

    override fun generateOneTimePwdBySelf(
        did: String?,
        callback: AsyncCallback<String?, com.xiaomi.smarthome.frame.Error?>
    ) {
        TODO("Not yet implemented")
    }

    override fun reportStat(key: String?, value: String?) {
    }

    private fun cancelDownloadBleFirmwareInner(url: String?) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        // The entry is removed before the handle is cancelled, so a later download of the same URL
        // is not refused as a duplicate; a null or empty URL does nothing.
        mHttpAsyncHandlers.remove(url)?.cancel()
    }

    private fun innerDownloadBleFirmware(
        url: String?,
        response: UpgradeResponse
    ) {
        // With a null or empty URL the response is never called.
        if (TextUtils.isEmpty(url)) {
            return
        }
        BluetoothLog.v(String.format("downloadFirmware v2"))
        if (TextUtils.isEmpty(url)) {
            response.onResponse(
                -3,
                null
            )
            return
        }
        // A second request for a URL that is still downloading fails with -13, and the first
        // download keeps running.
        if (mHttpAsyncHandlers.containsKey(url)) {
            response.onResponse(
                -13,
                null
            )
            return
        }
        // prepareDownloadFile throws IllegalStateException on directory or file errors, and URI
        // parsing can throw for a malformed URL; any Throwable is reported as -1 synchronously,
        // not through mHandler.
        val firmwareFile: File = try {
            prepareDownloadFile(url)
        } catch (t: Throwable) {
            response.onResponse(
                -1,
                null
            )
            BluetoothLog.e(t)
            return
        }
        val request: Request = Request.Builder().method("GET").url(url).build()
        // Captured once so the callbacks can report or delete the file by path.
        val absolutePath = firmwareFile.absolutePath
        val httpAsyncHandle =
            HttpApi.sendRequestDefault(request, object : FileAsyncHandler(firmwareFile) {
                override fun onSuccess(result: File, response1: okhttp3.Response) {
                    // The entry is removed before dispatching, so a retry started from the
                    // response callback is not rejected as a duplicate.
                    mHttpAsyncHandlers.remove(url)
                    dispatchResponse(
                        response,
                        0,
                        absolutePath
                    )
                }

                override fun onFailure(
                    error: com.xiaomi.smarthome.library.http.Error,
                    e: java.lang.Exception,
                    response1: okhttp3.Response
                ) {
                    // The partly written file is deleted, then -1 is reported with an empty path.
                    FileUtils.deleteFile(absolutePath)
                    mHttpAsyncHandlers.remove(url)
                    dispatchResponse(
                        response,
                        -1,
                        ""
                    )
                }

                override fun onProgress(currentIndex: Long, totalCount: Long) {
                    // The fraction is clamped to 0..1 and scaled to a whole percent, so 512 of
                    // 2048 bytes gives 25, and an unknown total (0 or less) gives 0.
                    var percent = if (totalCount > 0) currentIndex.toFloat() / totalCount else 0f
                    if (percent < 0) {
                        percent = 0f
                    } else if (percent > 1) {
                        percent = 1f
                    }
                    dispatchProgress(response, (percent * 100).toInt())
                }
            })
        // With a null handle no entry is stored, so the URL is neither guarded against duplicates
        // nor cancellable by URL.
        if (httpAsyncHandle != null) {
            mHttpAsyncHandlers[url!!] =
                UpgradeRequest(
                    httpAsyncHandle,
                    response
                )
        }
    }

    internal fun dispatchProgress(
        response: UpgradeResponse,
        percent: Int
    ) {
        mHandler.post { response.onProgress(percent) }
    }

    /**
     * A non-zero code is delivered with a null Bundle; code 0 delivers a Bundle with "path" and
     * the file's "md5", and the MD5 is computed inside the posted task, on the main thread.
     */
    internal fun dispatchResponse(response: UpgradeResponse, code: Int, path: String) {
        mHandler.post {
            if (code != 0) {
                response.onResponse(code, null)
            } else {
                val bundle = Bundle()
                bundle.putString("path", path)
                val md5 = getFirmwareMD5(path)
                bundle.putString("md5", md5)
                response.onResponse(code, bundle)
            }
        }
    }

    /**
     * Returns "" for an empty path or a path that is not an existing regular file.
     */
    private fun getFirmwareMD5(localPath: String?): String {
        if (TextUtils.isEmpty(localPath)) {
            return ""
        }
        val file = File(localPath)
        return if (file.exists() && file.isFile) {
            MD5Util.getFileMD5(file)
        } else {
            ""
        }
    }

    /**
     * Makes sure the download directory exists, derives the file name from the URL and replaces
     * any earlier file with a new empty one; a URL whose path is /fw/a.bin gives <dir>/a.bin.
     */
    @Throws(java.lang.IllegalStateException::class)
    private fun prepareDownloadFile(url: String?): File {
        val downloadDir = downloadLocalDir
        if (TextUtils.isEmpty(downloadDir)) {
            throw java.lang.IllegalStateException("downloadDir null")
        }
        val fileDir = File(downloadDir)
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            throw java.lang.IllegalStateException("downloadDir not exist or mkdirs failed")
        }
        // If the directory path exists as a plain file, it is deleted and recreated as a
        // directory.
        if (fileDir.isFile && (!fileDir.delete() || !fileDir.mkdirs())) {
            throw java.lang.IllegalStateException("downloadDir is file, delete failed or mkdirs failed")
        }
        val downloadFileName = getDownloadFileName(url)
        val fullPackageFileDpst = downloadDir + File.separator + downloadFileName
        // Deleting first means the download always starts from an empty file rather than appending
        // to a stale one.
        FileUtils.deleteFile(fullPackageFileDpst)
        val newFile = FileUtils.createFileIfNotExists(fullPackageFileDpst)
        if (newFile == null) {
            FileUtils.deleteFile(fullPackageFileDpst)
            throw java.lang.IllegalStateException("create download file failed")
        }
        return newFile
    }

    /**
     * Takes the last segment of the URL's path, without query or fragment; for example /x/y/fw.bin
     * gives fw.bin, and a path with no slash is returned whole.
     */
    private fun getDownloadFileName(url: String?): String? {
        return if (!TextUtils.isEmpty(url)) {
            val path = URI.create(url).path
            val index = path.lastIndexOf("/")
            if (index >= 0) {
                path.substring(index + 1)
            } else path
        } else {
            MD5Util.getMd5Digest(url)
        }
    }

    // Falls back to the app's internal cache when removable external storage is not mounted
    private val downloadLocalDir: String
        private get() {
            // The chosen base directory always gets a "ble" subdirectory, and the absolute path of
            // that subdirectory is returned.
            val cacheDir = File(
                if (SmartHomeSDK.context != null
                    && Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()
                    && ImageCacheUtils.isExternalStorageRemovable()
                ) SmartHomeSDK.context!!.cacheDir.path + File.separator + "app" else ImageCacheUtils.getExternalCacheDir(
                    MiJiaEnvironment.getAppContext()
                ).path, "ble"
            )
            return cacheDir.absolutePath
        }

    /**
     * Returns null for an empty result and throws JSONException for malformed JSON. Missing string
     * fields become "" and time_out defaults to 30; for a non-null device, the parsed version is
     * also stored as that MAC's latest version in the BLE cache.
     */
    @Throws(java.lang.Exception::class)
    private fun parseVersionResponse(result: String?, device: Device?): BleMeshFirmwareUpdateInfo? {
        if (!TextUtils.isEmpty(result)) {
            val jsonObject = JSONObject(result)
            val updateInfo = BleMeshFirmwareUpdateInfo()
            updateInfo.version = jsonObject.optString("version")
            updateInfo.safeUrl = jsonObject.optString("safe_url")
            updateInfo.timeout = jsonObject.optInt("time_out", 30)
            updateInfo.url = jsonObject.optString("url")
            updateInfo.changeLog = jsonObject.optString("changeLog")
            updateInfo.md5 = jsonObject.optString("md5")
            if (device != null) {
                BleCacheManager.getInstance().getBleDeviceState(device.mac).latestVersion =
                    updateInfo.version
            }
            val mcuVersion = jsonObject.optString("mcu_version")
            val mcuUrl = jsonObject.optString("mcu_safe_url")
            val mcuMd5 = jsonObject.optString("mcu_md5")
            // MCU update info is attached only when mcu_version is non-empty; its URL and MD5 may
            // still be "".
            if (!TextUtils.isEmpty(mcuVersion)) {
                val mcu =
                    McuUpdateInfo()
                mcu.version = mcuVersion
                mcu.url = mcuUrl
                mcu.md5 = mcuMd5
                updateInfo.mcuUpdateInfo = mcu
            }
            return updateInfo
        }
        return null
    }

    /**
     * Pairs an HTTP handle with the response that started it; cancel does nothing when the handle
     * is null.
     */
    private class UpgradeRequest(
        var handle: HttpAsyncHandle?,
        var response: UpgradeResponse
    ) {
        fun cancel() {
            handle?.cancel()
        }
    }

}
