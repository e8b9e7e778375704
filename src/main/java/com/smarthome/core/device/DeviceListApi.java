package com.smarthome.core.device;

import android.text.TextUtils;

import com.smarthome.core.DeviceFactory;
import com.xiaomi.smarthome.core.entity.net.KeyValuePair;
import com.xiaomi.smarthome.core.entity.net.NetError;
import com.xiaomi.smarthome.core.entity.net.NetRequest;
import com.xiaomi.smarthome.core.entity.net.NetResult;
import com.xiaomi.smarthome.core.server.internal.NetCallback;
import com.xiaomi.smarthome.core.server.internal.api.SmartHomeRc4Api;
import com.xiaomi.smarthome.device.Device;
import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the account's bound devices from the cloud, page by page:
 * POST /v2/home/device_list_page, data = {"limit": PAGE_SIZE, "start_did": "<max_did of the
 * previous page, "" first>", "get_split_device": true}; reply result = {"list": [device ...],
 * "has_more": bool, "max_did": "<did of the last entry>"}, each device as
 * Device.parseFromJSONObject reads it. Pages are requested until has_more is false (or max_did
 * stops moving), then the whole list is delivered once.
 */
public class DeviceListApi {

    private static final String TAG = "DeviceListApi";
    private static final String PATH = "/v2/home/device_list_page";
    static final int PAGE_SIZE = 200;
    private static final int MAX_PAGES = 100;

    public void updateBindDeviceList(NetCallback<ArrayList<Device>, NetError> callback) {
        requestPage("", new ArrayList<>(), 0, callback);
    }

    private void requestPage(final String startDid, final ArrayList<Device> collected, final int page,
            final NetCallback<ArrayList<Device>, NetError> callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("limit", PAGE_SIZE);
            data.put("start_did", startDid);
            data.put("get_split_device", true);
        } catch (JSONException e) {
            callback.onFailure(new NetError(-1, e.toString()));
            return;
        }
        NetRequest request = new NetRequest.Builder()
                .method(NetRequest.METHOD_POST)
                .path(PATH)
                .addQueries(Collections.singletonList(new KeyValuePair("data", data.toString())))
                .build();
        SmartHomeRc4Api.getInstance().sendRequest(request, new NetCallback<NetResult, NetError>() {
            @Override
            public void onSuccess(NetResult netResult) {
                String nextDid;
                boolean hasMore;
                try {
                    JSONObject response = new JSONObject(netResult.mResponse);
                    int code = response.optInt("code", -1);
                    if (code != 0) {
                        callback.onFailure(new NetError(code, response.optString("message")));
                        return;
                    }
                    JSONObject result = response.optJSONObject("result");
                    JSONArray list = result == null ? null : result.optJSONArray("list");
                    for (int i = 0; list != null && i < list.length(); i++) {
                        JSONObject item = list.optJSONObject(i);
                        if (item != null) {
                            collected.add(DeviceFactory.parseFromJSON(item));
                        }
                    }
                    hasMore = result != null && result.optBoolean("has_more", false);
                    nextDid = result == null ? "" : result.optString("max_did", "");
                } catch (JSONException e) {
                    callback.onFailure(new NetError(SmartHomeRc4Api.ERROR_BAD_RESPONSE, e.toString()));
                    return;
                }
                if (hasMore && !TextUtils.isEmpty(nextDid) && !nextDid.equals(startDid) && page + 1 < MAX_PAGES) {
                    requestPage(nextDid, collected, page + 1, callback);
                } else {
                    MiJiaLog.writeLogOnAll(LogType.DEVICE_LIST, TAG, "device list " + collected.size());
                    callback.onSuccess(collected);
                }
            }

            @Override
            public void onFailure(NetError error) {
                callback.onFailure(error);
            }

            @Override
            public void onCache(NetResult result) {
            }
        });
    }
}
