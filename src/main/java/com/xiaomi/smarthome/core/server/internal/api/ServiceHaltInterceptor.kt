/*
 * OkHttp interceptor that, after a halt reply from the server, answers later calls to the same
 * path locally until a wait time sent by the server has passed. A 429 response whose JSON code
 * equals MESSAGE_API_LEVEL and carries result.wait_second is stored per path with a deadline and
 * replaced by a synthetic error response. Later calls before that deadline return a copy without
 * calling chain.proceed. Expired entries are swept when a normal reply arrives for a path that
 * still has one. The map is created lazily and set back to null once it is empty, and writes and
 * sweeps run under the instance lock.
 */
package com.xiaomi.smarthome.core.server.internal.api

import android.text.TextUtils
import com.xiaomi.smarthome.library.MiJiaEnvironment
import com.xiaomi.smarthome.library.log.LogType
import com.xiaomi.smarthome.library.log.MiJiaLog
import com.xiaomi.smarthome.library.util.GlobalHandlerManager
import com.xiaomi.smarthome.shop.utils.ToastUtil
import java.util.HashMap
import kotlin.math.max
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okhttp3.ResponseBody
import org.json.JSONObject

class ServiceHaltInterceptor : Interceptor {
    /**
     * Keyed by encodedPath, which leaves out host and query, so calls to different hosts or with
     * different queries share one entry. Each value pairs a deadline in epoch milliseconds with
     * the response to copy.
     */
    private var pathTimeCache: MutableMap<String, Pair<Long, Response>>? = null
    /**
     * Time of the last toast, used to keep toasts at least max(wait ms, 5000) apart.
     */
    private var showToastTime: Long = 0

    override fun intercept(chain: Interceptor.Chain): Response {
        var orinalRequest = chain.request()
        val path = orinalRequest.url.encodedPath

        // Serve the cached halt response until its wait time has passed
        val localResponse = pathTimeCache?.get(path)
        // The deadline is inclusive; each hit gets a copy of the cached response with a fresh body.
        if (localResponse != null && localResponse.first >= System.currentTimeMillis()) return localResponse.second.newBuilder().request(orinalRequest).body(ERRORBODY()).build()

        var response = chain.proceed(orinalRequest)
        if (response.code == CODE_SERVICE_HALT) {
            // Reading the body consumes it, so the text is put back into a new response for every
            // reply that is not cached below.
            val body = response.body?.string() ?: ""
            response = response.newBuilder().body(ResponseBody.create(response.body?.contentType(), body)).build()
            val json = try {
                JSONObject(body)
            } catch (e: Exception) {
                // A 429 whose body is not JSON is passed on with its original text, and nothing is
                // cached.
                return response
            }
            if (json.optInt("code") == MESSAGE_API_LEVEL) {
                // A missing result or wait_second gives -1, so the 429 goes back with its original
                // text and nothing is cached. A value of 0 caches a deadline of now, which still
                // matches calls in the same millisecond.
                var leve: Long = json.optJSONObject("result")?.optLong("wait_second", -1) ?: -1
                if (leve != -1L) {
                    leve *= 1000
                    val errorResponse = response.newBuilder()
                        .body(ERRORBODY())
                        .build()
                    // put returns the earlier entry for this path, so the elvis branch logs only
                    // when the path had no entry before, not when a halt renews it.
                    synchronized(this) {
                        if (pathTimeCache == null) pathTimeCache = HashMap()
                        pathTimeCache!!.put(path, System.currentTimeMillis() + leve to errorResponse)
                    } ?: run {
                        MiJiaLog.writeLogOnAll(
                            LogType.NETWORK,
                            TAG,
                            "down level url $path $body"
                        )
                    }
                    response = errorResponse

                    val toastMessage = json.optJSONObject("result")?.optString("toast_message")
                    // Example: wait_second 2 gives 2000 ms, so toasts stay at least 5000 ms apart,
                    // while wait_second 30 spaces them 30000 ms apart. The time is updated only
                    // when a message is actually shown.
                    if (showToastTime + max(leve, 5000L) < System.currentTimeMillis()) {
                        if (!TextUtils.isEmpty(toastMessage)) {
                            showToastTime = System.currentTimeMillis()
                            ToastUtil.show(
                                MiJiaEnvironment.getAppContext(),
                                toastMessage,
                                0,
                                GlobalHandlerManager.getInstance().getGlobalHandler()
                            )
                        }
                    }
                }
            }
        } else {
            // Only a normal reply on a path that still has an entry starts the sweep. The sweep
            // then drops every expired entry for all paths; entries that have not expired stay.
            if (pathTimeCache?.get(path) != null) {
                val levelUrl = mutableListOf<String>()
                synchronized(this) {
                    // Another thread may have swept the last entry since the check above.
                    val migrations = pathTimeCache?.iterator() ?: return response
                    while (migrations.hasNext()) {
                        val entry = migrations.next()
                        if (entry.value.first < System.currentTimeMillis()) {
                            levelUrl.add(entry.key)
                            migrations.remove()
                        }
                    }
                    // Setting the map to null lets the next halt create a fresh one, and the log
                    // line below reports true when nothing is left.
                    if (pathTimeCache!!.size == 0) pathTimeCache = null
                }
                MiJiaLog.writeLogOnAll(
                    LogType.NETWORK,
                    TAG,
                    "remove url $levelUrl ${pathTimeCache == null}"
                )
            }
        }
        return response
    }

    companion object{
        private val TAG = "ServiceHaltInterceptor"
        private const val CODE_SERVICE_HALT = 429
        private const val MESSAGE_API_LEVEL = -127
        /**
         * Same JSON shape and code as the server's halt reply, so callers handle both alike. A new
         * body each time: a body can be read only once.
         */
        private fun ERRORBODY() = ResponseBody.create(
            "application/json; charset=UTF-8".toMediaTypeOrNull(),
            "{\"code\":$MESSAGE_API_LEVEL,\"message\":\"service down\",\"result\":{}}"
        )
    }
}
