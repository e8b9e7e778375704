/*
 * Wraps smart-home backend calls behind callback-style methods. refreshDeviceList asks
 * DeviceListApi for the bound devices and turns its NetCallback into a SmartCallBack success or
 * failure. Each of the three miotspec methods wraps its argument as {"params": ...}, puts that
 * JSON text in one "data" query of a POST request, sends it through SmartHomeRc4Api and returns
 * the NetHandle. callSmartHomeApi is the generic path that enableXiaoAiBleSwitch uses. It sends
 * only when SmartHomeSDK.isInit is true and reports a failure otherwise.
 */
package com.smarthome.core.device

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.smarthome.core.SmartCallBack
import com.smarthome.core.SmartHomeSDK
import com.xiaomi.smarthome.core.entity.net.KeyValuePair
import com.xiaomi.smarthome.core.entity.net.NetError
import com.xiaomi.smarthome.core.entity.net.NetRequest
import com.xiaomi.smarthome.core.entity.net.NetResult
import com.xiaomi.smarthome.core.server.internal.NetCallback
import com.xiaomi.smarthome.core.server.internal.NetHandle
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api
import com.xiaomi.smarthome.device.Device
import com.xiaomi.smarthome.library.log.LogType
import com.xiaomi.smarthome.library.log.MiJiaLog
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.ArrayList

class SmartDeviceManager {
    /**
     * Handler bound to the main thread's looper.
     */
    var mUIHandler: Handler = Handler(Looper.getMainLooper())
    private val TAG = "SmartDeviceManager"
    private val deviceListApi = DeviceListApi()

    fun refreshDeviceList(smartCallBack: SmartCallBack<ArrayList<Device>>) {
        deviceListApi.updateBindDeviceList(object : NetCallback<ArrayList<Device>, NetError> {
            // Cached lists are dropped, so smartCallBack hears only the network result.
            override fun onCache(result: ArrayList<Device>?) {
            }

            override fun onSuccess(result: ArrayList<Device>?) {
                // A null list is reported as failure code -1 with the text "null", so callers
                // never receive a null list.
                if (result != null) {
                    smartCallBack.onSuccess(result)
                } else {
                    smartCallBack.onFailure(-1, "null")
                }
            }

            override fun onFailure(error: NetError?) {
                // Logs the error under the device-list log type before passing it on. A null error
                // becomes code -1.
                MiJiaLog.writeLogOnAll(
                    LogType.DEVICE_LIST,
                    TAG,
                    "refreshDeviceList onFailure $error"
                )
                if (error != null) {
                    smartCallBack.onFailure(error.code, error.toString())
                } else {
                    smartCallBack.onFailure(-1, "null")
                }
            }
        })
    }

    /**
     * Writes spec properties. For an array [a, b], the request carries data={"params":[a,b]}. A
     * JSONException while building the body is reported to callback as code -1.
     */
    fun setSpecProp(
        context: Context,
        jsonArray: JSONArray,
        callback: NetCallback<NetResult, NetError>
    ): NetHandle {
        val pathApiName = "/miotspec/prop/set"
        val params = JSONObject()
        try {
            params.put("params", jsonArray)
        } catch (e: JSONException) {
            callback.onFailure(NetError(-1, e.toString()))
        }
        val queries = mutableListOf<KeyValuePair>()
        queries.add(KeyValuePair("data", params.toString()))

        val request = NetRequest.Builder()
            .method("POST")
            .path(pathApiName)
            .addQueries(queries)
            .build()
        return SmartHomeRc4Api.getInstance(context)
            .sendRequest(request, callback)
    }

    /**
     * Runs a spec action. The object goes under "params", so an object {x} becomes
     * data={"params":{x}}.
     */
    fun actionSpec(
        context: Context,
        jsonObject: JSONObject,
        callback: NetCallback<NetResult, NetError>
    ): NetHandle {
        val pathApiName = "/miotspec/action"
        val params = JSONObject()
        try {
            params.put("params", jsonObject)
        } catch (e: JSONException) {
            callback.onFailure(NetError(-1, e.toString()))
        }
        val queries = mutableListOf<KeyValuePair>()
        queries.add(KeyValuePair("data", params.toString()))

        val request = NetRequest.Builder()
            .method("POST")
            .path(pathApiName)
            .addQueries(queries)
            .build()
        return SmartHomeRc4Api.getInstance(context).sendRequest(request, callback)
    }

    /**
     * Reads spec properties using the same body shape as setSpecProp; only the path differs.
     */
    fun getSpecProp(
        context: Context,
        jsonArray: JSONArray,
        callback: NetCallback<NetResult, NetError>
    ): NetHandle {
        val pathApiName = "/miotspec/prop/get"
        val params = JSONObject()
        try {
            params.put("params", jsonArray)
        } catch (e: JSONException) {
            callback.onFailure(NetError(-1, e.toString()))
        }
        val queries = mutableListOf<KeyValuePair>()
        queries.add(KeyValuePair("data", params.toString()))

        val request = NetRequest.Builder()
            .method("POST")
            .path(pathApiName)
            .addQueries(queries)
            .build()
        return SmartHomeRc4Api.getInstance(context).sendRequest(request, callback)
    }

    /**
     * 调用smarthome后台接口
     */
    fun callSmartHomeApi(
        pathValue: String?,
        methodValue: String?,
        queryParamsValue: String?,
        callback: SmartCallBack<String>?
    ) {
        // Before init, no request is built, and the callback, if there is one, gets -1 and "sdk
        // not init".
        if (SmartHomeSDK.isInit) {

            val queries = mutableListOf<KeyValuePair>()
            // Defaults: a null query string becomes "{}", and a null or empty method becomes GET.
            val queryParams = queryParamsValue ?: JSONObject().toString()
            val method = if (TextUtils.isEmpty(methodValue)) "GET" else methodValue
            queries.add(KeyValuePair("data", queryParams))

            val request = NetRequest.Builder()
                .method(method)
                .path(pathValue)
                .addQueries(queries)
                .build()
            SmartHomeRc4Api.getInstance(SmartHomeSDK.context)
                .sendRequest(request, object : NetCallback<NetResult, NetError> {
                    // A cached result reaches the caller through onSuccess just like a fresh one.
                    // A null result or null response yields an empty string.
                    override fun onCache(result: NetResult?) {
                        callback?.onSuccess(result?.mResponse ?: "")
                    }

                    override fun onSuccess(result: NetResult?) {
                        callback?.onSuccess(result?.mResponse ?: "")
                    }

                    override fun onFailure(error: NetError?) {
                        // A null error maps to code -1 with an empty message.
                        callback?.onFailure(error?.code ?: -1, error?.detail ?: "")
                    }
                })
        } else {
            callback?.onFailure(-1, "sdk not init")
        }
    }

    /**
     * Builds {"dids":[did]} and posts it to the enable_xiaoai_ble_switch path through
     * callSmartHomeApi. A JSONException from building the body propagates to the caller.
     */
    @Throws(JSONException::class)
    fun enableXiaoAiBleSwitch(did: String, callback: SmartCallBack<String>?) {
        val params = JSONObject()
        val dids = JSONArray()
        dids.put(did)
        params.put("dids", dids)
        callSmartHomeApi(
            "/v2/device/enable_xiaoai_ble_switch",
            "POST",
            params.toString(),
            callback
        )
    }
}
