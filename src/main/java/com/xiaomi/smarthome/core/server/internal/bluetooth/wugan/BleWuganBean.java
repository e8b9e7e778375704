/*
 * Holds one pre-bind record, either parsed from a JSON object or passed in directly, with plain
 * accessors. getDidOrSN picks the device identifier: it prefers did and falls back to sn, logging
 * the fallback.
 */
package com.xiaomi.smarthome.core.server.internal.bluetooth.wugan;

import android.text.TextUtils;

import com.xiaomi.smarthome.library.log.LogType;
import com.xiaomi.smarthome.library.log.MiJiaLog;

import org.json.JSONObject;

public class BleWuganBean {

    private boolean isPreBind;
    private long uid;
    private String sn;
    private String did;
    private String random;
    private String confirmMessage;

    /**
     * Missing keys do not throw, because the opt* calls yield false, 0 or an empty string instead.
     * An absent did therefore sends getDidOrSN to the sn fallback.
     */
    public BleWuganBean(JSONObject object) {
        isPreBind = object.optBoolean("is_pre_bind");
        uid = object.optLong("uid");
        sn = object.optString("sn");
        did = object.optString("did");
        random = object.optString("random");
        confirmMessage = object.optString("confirm_message");
    }

    /**
     * sn is not set here and stays null, so getDidOrSN on such an instance with an empty did
     * returns null.
     */
    public BleWuganBean(boolean isPreBind, long uid, String did, String random, String confirmMessage) {
        this.isPreBind = isPreBind;
        this.uid = uid;
        this.did = did;
        this.random = random;
        this.confirmMessage = confirmMessage;
    }

    // did优先
    public String getDidOrSN() {
        // TextUtils.isEmpty treats both null and "" as empty, and either one takes the logged sn
        // path.
        if (!TextUtils.isEmpty(did)) {
            return did;
        }
        MiJiaLog.writeLogOnAll(LogType.KUAILIAN, "Wugan", "did 为空, sn: " + sn);
        return sn;
    }

    public boolean isPreBind() {
        return isPreBind;
    }

    public void setPreBind(boolean preBind) {
        isPreBind = preBind;
    }

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public String getSn() {
        return sn;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getConfirmMessage() {
        return confirmMessage;
    }

    public void setConfirmMessage(String confirmMessage) {
        this.confirmMessage = confirmMessage;
    }
}
