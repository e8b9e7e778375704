/*
 * Contract for a message-driven state: enter, handle messages returning HANDLED or NOT_HANDLED,
 * then exit.
 */
package com.xiaomi.remotecontrol.util;

import android.os.Message;

public interface IState {

    void enter();

    boolean processMessage(Message msg);

    void exit();

    String getName();

    public static final boolean HANDLED = true;
    public static final boolean NOT_HANDLED = false;

}
