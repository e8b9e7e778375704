package com.melrino.mipad.data;

/**
 * One key inside a KeyboardSignaling. str is the key label (see KeyCharUtils) or the typed text;
 * action is 1 for key down and 0 for key up; usageId is the HID usage of a physical key (0 when
 * not known). Gson writes the field names as they are.
 */
public class KeyboardInfo {

    private String str;
    private int action;
    private int usageId;

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getUsageId() {
        return usageId;
    }

    public void setUsageId(int usageId) {
        this.usageId = usageId;
    }

    @Override
    public String toString() {
        return "KeyboardInfo{str='" + str + "', action=" + action + ", usageId=" + usageId + '}';
    }
}
