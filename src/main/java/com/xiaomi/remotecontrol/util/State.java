package com.xiaomi.remotecontrol.util;

import android.os.Message;

/**
 * Base class for the states of a {@link StateMachine}. Every method does nothing by default and
 * processMessage reports the message as not handled, so it goes on to the parent state.
 */
public class State implements IState {

    protected State() {
    }

    @Override
    public void enter() {
    }

    @Override
    public void exit() {
    }

    @Override
    public boolean processMessage(Message msg) {
        return NOT_HANDLED;
    }

    /**
     * The simple class name, e.g. "InitState" for ConnectionStateManager.InitState.
     */
    @Override
    public String getName() {
        return getClass().getSimpleName();
    }
}
