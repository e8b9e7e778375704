/*
 * Callbacks for session events. Every method has an empty default, so an implementer overrides
 * only what it needs. MiRdpNative reports the relay result codes, connection and device-state
 * changes, disconnects and monitor lists through it.
 */
package com.xiaomi.remotecontrol.jni;

import com.xiaomi.remotecontrol.entity.MediaInfo;
import com.xiaomi.remotecontrol.entity.PcDetailedInfo;

public interface RemoteControlListener {

    /**
     * Result codes for onRelayServerConnected.
     */
    int RELAY_SERVER_CONNECTED = 0;
    int RELAY_SERVER_AUTH_FAILED = 1;
    int RELAY_SERVER_CONNECT_FAILED = 2;
    int RELAY_SERVER_BUSY_FAILED = 3;

    default void onLibInitialized(String msg) {
    }

    /**
     * Receives one of the four RELAY_SERVER codes above.
     */
    default void onRelayServerConnected(int resultCode) {
    }

    default void onPcDisconnectRdp(int oper) {
    }

    default void onPcDetailedUpdate(PcDetailedInfo pcInfo) {
    }

    default void onVideoSizeChanged(int width, int height) {
        // do nothing
    }

    default void onVideoDecodedTimeout() {
        // do nothing
    }

    default void onClipboardMsg(String msg) {
        // do nothing
    }

    default void onMediaInfoUpdate(MediaInfo mediaInfo) {
        // do nothing
    }

}
