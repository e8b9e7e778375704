/*
 * Holds one region's machine code, country code and display name, and round-trips it through a
 * JSON string: toJson writes the three keys and formJson reads them back. Identity in equals and
 * hashCode rests on the two codes only, and toString returns the same text as dump.
 */
package com.xiaomi.smarthome.frame.server_compact;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cloud region: machineCode names the backend (it becomes the host label, e.g. "sg" in
 * sg.api...), countryCode the region (ServerConstants compares it), name is a display name.
 */
public class ServerBean implements Cloneable {

    private static final String KEY_MACHINE_CODE = "machine_code";
    private static final String KEY_COUNTRY_CODE = "country_code";
    private static final String KEY_NAME = "name";

    public String machineCode;
    public String countryCode;
    public String name;

    public ServerBean(String machineCode, String countryCode, String name) {
        this.machineCode = machineCode;
        this.countryCode = countryCode;
        this.name = name;
    }

    public static ServerBean fromCountryAndMachineCode(String countryCode, String machineCode) {
        return new ServerBean(machineCode, countryCode, "");
    }

    /**
     * Reads what toJson writes.
     *
     * @throws JSONException when the machine or country code is missing
     */
    public static ServerBean formJson(JSONObject json) throws JSONException {
        // Both codes use getString, so either one missing throws; name uses optString, so JSON
        // without a name key still parses and gives "".
        return new ServerBean(json.getString(KEY_MACHINE_CODE), json.getString(KEY_COUNTRY_CODE),
                json.optString(KEY_NAME, ""));
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_MACHINE_CODE, machineCode);
            json.put(KEY_COUNTRY_CODE, countryCode);
            // A null name is written as "" so the name key always appears in the output.
            json.put(KEY_NAME, name == null ? "" : name);
        } catch (JSONException e) {
            // put with a String key cannot fail
        }
        return json.toString();
    }

    public String dump() {
        return "ServerBean[" + countryCode + "@" + machineCode
                + (TextUtils.isEmpty(name) ? "" : " " + name) + "]";
    }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The fallback builds a new bean with the same three fields. super.clone copies the
            // three String references, which is enough because Strings cannot change.
            return new ServerBean(machineCode, countryCode, name);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ServerBean)) {
            return false;
        }
        ServerBean that = (ServerBean) o;
        // name takes no part in equality, so ServerBean("sg", "SG", "A") equals ServerBean("sg",
        // "SG", "B").
        return TextUtils.equals(machineCode, that.machineCode)
                && TextUtils.equals(countryCode, that.countryCode);
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals, so equal beans get equal hashes; a null field
        // counts as 0.
        return (machineCode == null ? 0 : machineCode.hashCode()) * 31
                + (countryCode == null ? 0 : countryCode.hashCode());
    }

    @Override
    public String toString() {
        return dump();
    }
}
