/*
 * Holds what one device poll needs: BSSID, did, bind key, model, a random poll ID and the poll
 * interval. The ID and interval are fixed at construction, and update changes only the four
 * identity fields.
 */
package com.xiaomi.smarthome.domain.poll;

import com.xiaomi.smarthome.kuailian.QuickConnectManager;

import java.util.UUID;

public class PollDeviceParams {
    String mDeviceBSSID;
    String mDid;
    // 轮询间隔
    int mInterval = 5000;
    String mBindKey;
    String mModel;
    // 轮询ID,随机字符串
    String mID;

    /**
     * The 5000 ms initializer is always replaced by the provider's interval for this model; the
     * UUID is created once per instance.
     */
    public PollDeviceParams(String deviceBSSID, String did, String bindKey, String model) {
        this.mDeviceBSSID = deviceBSSID;
        this.mDid = did;
        this.mBindKey = bindKey;
        this.mModel = model;
        this.mID = UUID.randomUUID().toString();
        this.mInterval = QuickConnectManager.getQuickConnectProvider().getPollChangeSetInterval(model);
    }

    /**
     * mID and mInterval stay unchanged, so the poll keeps its ID across updates.
     */
    public void update(String deviceBSSID, String did, String bindKey, String model) {
        this.mDeviceBSSID = deviceBSSID;
        this.mDid = did;
        this.mBindKey = bindKey;
        this.mModel = model;
    }

    public void setInterval(int interval) {
        this.mInterval = interval;
    }

    @Override
    public String toString() {
        return "PollDeviceParams{" +
                "mDeviceBSSID='" + mDeviceBSSID + '\'' +
                ", mDid='" + mDid + '\'' +
                ", mBindKey='" + mBindKey + '\'' +
                ", mModel='" + mModel + '\'' +
                ", mID='" + mID + '\'' +
                '}';
    }
}
