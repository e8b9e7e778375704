/*
 * String message channel: sendMsg sends text out, and the registered Callbacks receive incoming
 * text through onMsg.
 */
package com.xiaomi.miot.centralclientsdk;

public interface OTProxy {
    void setCallbacks(final Callbacks callbacks);

    void sendMsg(final String msg);

    interface Callbacks {
        void onMsg(final String msg);
    }
}
