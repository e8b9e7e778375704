/*
 * Device entry that carries an add status, built either from a model and status code or from the
 * JSON keys model, goods_name, status and did. Both constructors set canUseNotBind. The status
 * checks map 0 to sent, 1 to adding, 2 to success and 3 to failed.
 */
package com.xiaomi.smarthome.device;

import org.json.JSONObject;

public class WuGanDeviceStatus extends Device {
    private int status;

    public WuGanDeviceStatus(String model, int status) {
        this.model = model;
        this.status = status;
        this.canUseNotBind = true;
    }

    public WuGanDeviceStatus(JSONObject json) {
        this.model = json.optString("model");
        this.name = json.optString("goods_name");
        // optInt yields 0 when status is absent, so such an entry reads as sent.
        this.status = json.optInt("status");
        this.did = json.optString("did");
        this.canUseNotBind = true;
    }

    public String getDid() {
        return this.did;
    }

    public String getDeviceName() {
        return this.name;
    }

    public String getModel() {
        return this.model;
    }

    public int getStatus() {
        return this.status;
    }

    public boolean isAddFail() {
        return this.status == 3;
    }

    public boolean isAdding() {
        return this.status == 1;
    }

    public boolean isSent() {
        return this.status == 0;
    }

    public boolean isAddSuccess() {
        return this.status == 2;
    }
}
