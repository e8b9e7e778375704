package com.xiaomi.smarthome.device;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A device bound to the account, as one entry of the cloud device list describes it.
 */
public class Device implements Parcelable {

    /**
     * permitLevel bit: the owner shared this device with the signed-in account.
     */
    public static final int PERMIT_SHARED = 2;

    public String did;
    public String name;
    public String model;
    public String mac;
    public int pid;
    /**
     * MIoT-spec type URN of the model ("urn:miot-spec-v2:device:..."), null when the model has none.
     */
    public String specUrn;
    public String token;
    public boolean isOnline;
    /**
     * The entry's "extra" object (e.g. "split": {parentId, moduleId, subDids}); never null.
     */
    public JSONObject extra = new JSONObject();
    /**
     * did of the gateway/parent device, null for a device of its own.
     */
    public String parentId;
    /**
     * Name of the Wi-Fi the device is connected to.
     */
    public String ssid;
    /**
     * Capability flags of the entry; bit 0x10 marks a device the lists hide.
     */
    public int comFlag;
    /**
     * True for an entry that can be used without being bound to the account (e.g. a device still
     * being added).
     */
    public boolean canUseNotBind;

    private int mPermitLevel;

    public Device() {
    }

    public Device(String did, String model) {
        this.did = did;
        this.model = model;
    }

    protected Device(Parcel in) {
        did = in.readString();
        name = in.readString();
        model = in.readString();
        mac = in.readString();
        pid = in.readInt();
        specUrn = in.readString();
        token = in.readString();
        isOnline = in.readInt() == 1;
        extra = parseExtra(in.readString());
        parentId = in.readString();
        ssid = in.readString();
        comFlag = in.readInt();
        canUseNotBind = in.readInt() == 1;
        mPermitLevel = in.readInt();
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Fills the fields from one device-list entry: did, name, model, pid, mac, token, spec_type,
     * isOnline, parent_id, ssid, extra, comFlag, permitLevel. Missing keys leave the field as it was,
     * except that a missing isOnline means offline.
     */
    public void parseFromJSONObject(JSONObject json) {
        if (json == null) {
            return;
        }
        did = optString(json, "did", did);
        name = optString(json, "name", name);
        model = optString(json, "model", model);
        mac = optString(json, "mac", mac);
        pid = json.optInt("pid", pid);
        specUrn = optString(json, "spec_type", specUrn);
        token = optString(json, "token", token);
        isOnline = json.optBoolean("isOnline", false);
        parentId = optString(json, "parent_id", parentId);
        ssid = optString(json, "ssid", ssid);
        JSONObject extraJson = json.optJSONObject("extra");
        if (extraJson != null) {
            extra = extraJson;
        }
        comFlag = json.optInt("comFlag", comFlag);
        if (json.has("permitLevel")) {
            mPermitLevel = json.optInt("permitLevel", mPermitLevel);
        }
    }

    public int getPermitLevel() {
        return mPermitLevel;
    }

    public void setPermitLevel(int permitLevel) {
        mPermitLevel = permitLevel;
    }

    /**
     * Marks the device as shared with this account by its owner (bit PERMIT_SHARED).
     */
    public void setShared(boolean isShared) {
        if (isShared) {
            setPermitLevel(getPermitLevel() | PERMIT_SHARED);
        } else {
            setPermitLevel(getPermitLevel() & ~PERMIT_SHARED);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(did);
        dest.writeString(name);
        dest.writeString(model);
        dest.writeString(mac);
        dest.writeInt(pid);
        dest.writeString(specUrn);
        dest.writeString(token);
        dest.writeInt(isOnline ? 1 : 0);
        dest.writeString(extra == null ? null : extra.toString());
        dest.writeString(parentId);
        dest.writeString(ssid);
        dest.writeInt(comFlag);
        dest.writeInt(canUseNotBind ? 1 : 0);
        dest.writeInt(mPermitLevel);
    }

    @Override
    public String toString() {
        return "Device{did=" + did + ", model=" + model + ", name=" + name + ", online=" + isOnline + "}";
    }

    private static String optString(JSONObject json, String key, String fallback) {
        if (!json.has(key) || json.isNull(key)) {
            return fallback;
        }
        return json.optString(key);
    }

    private static JSONObject parseExtra(String text) {
        if (TextUtils.isEmpty(text)) {
            return new JSONObject();
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
