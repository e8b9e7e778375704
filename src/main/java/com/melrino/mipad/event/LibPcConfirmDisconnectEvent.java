/*
 * Event with public, mutable fields carrying a request code, an auto-stop flag and a reason
 * string. The two constants are the reason values defined here, and toString prints all three
 * fields.
 */
package com.melrino.mipad.event;

public class LibPcConfirmDisconnectEvent {
    public static final String REASON_CONFLICT_WITH_KM_SHARING = "conflict_with_keyboard_and_mouse_sharing";
    public static final String REASON_NO_CTRL = "reason_no_ctrl";


    public int reqCode;
    public boolean isAutoStop;
    /**
     * Not checked against the constants; any string, or null, is stored as given.
     */
    public String reason;
    public LibPcConfirmDisconnectEvent(int reqCode, boolean isAutoStop, String reason) {
        this.reqCode = reqCode;
        this.isAutoStop = isAutoStop;
        this.reason = reason;
    }

    @Override
    public String toString() {
        return "LibPcConfirmDisconnectEvent{" +
                "reqCode=" + reqCode +
                ", isAutoStop=" + isAutoStop +
                ", reason='" + reason + '\'' +
                '}';
    }
}
