package com.xiaomi.remotecontrol.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A hierarchical state machine running on the Looper given to the constructor.
 *
 * <p>States are arranged in trees with {@link #addState(State, State)}. The active states form
 * one path from a root down to the current (leaf) state. A message is offered to the current state
 * first; when its processMessage returns {@link IState#NOT_HANDLED} the parent gets it, and so on
 * up to the root. A message no state handles is only logged.
 *
 * <p>{@link #transitionTo(IState)} only records the destination. Once the message has been
 * processed, the states from the current one up to (not including) the closest active ancestor of
 * the destination are exited, leaf first, then the states from there down to the destination are
 * entered, root first. The destination itself is always entered, so a transition to the current
 * state exits and enters it again. Messages put aside with {@link #deferMessage(Message)} are
 * moved back to the front of the queue, in their original order, after a transition.
 *
 * <p>enter, exit and processMessage all run on the machine's Looper thread. sendMessage,
 * removeMessages, hasMessages and getCurrentState may be called from any thread.
 */
public class StateMachine {

    private static final String TAG = "StateMachine";

    /**
     * what of the private start message; it is recognised by its obj, so a user message with the
     * same what is still dispatched normally.
     */
    private static final int SM_START_CMD = -1;
    private static final Object START_TOKEN = new Object();

    private final String mName;
    private final SmHandler mHandler;

    /**
     * Filled by addState before start(); read afterwards only on the Looper thread.
     */
    private final Map<State, StateInfo> mStateInfo = new HashMap<>();

    /**
     * Active states, root at index 0 and the current state last. Looper thread only.
     */
    private final ArrayList<StateInfo> mActivePath = new ArrayList<>();

    /**
     * Copies of deferred messages, oldest first. Guarded by itself, since removeMessages and
     * hasMessages look at it from other threads.
     */
    private final ArrayList<Message> mDeferredMessages = new ArrayList<>();

    private State mInitialState;
    private volatile IState mCurrentState;
    private IState mDestState;
    private boolean mStarted;

    private static class StateInfo {
        final State state;
        final StateInfo parent;
        boolean active;

        StateInfo(State state, StateInfo parent) {
            this.state = state;
            this.parent = parent;
        }
    }

    private class SmHandler extends Handler {
        SmHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == SM_START_CMD && msg.obj == START_TOKEN) {
                enterInitialState();
            } else {
                dispatch(msg);
            }
            performTransitions();
        }
    }

    protected StateMachine(String name, Looper looper) {
        if (looper == null) {
            throw new IllegalArgumentException("looper must not be null");
        }
        mName = name;
        mHandler = new SmHandler(looper);
    }

    /**
     * Adds a root state.
     */
    protected final void addState(State state) {
        addState(state, null);
    }

    /**
     * Adds state under parent (null for a root). A parent not added yet is added as a root. Adding
     * the same state again with another parent is an error.
     */
    protected final void addState(State state, State parent) {
        if (state == null) {
            throw new IllegalArgumentException("state must not be null");
        }
        StateInfo parentInfo = null;
        if (parent != null) {
            parentInfo = mStateInfo.get(parent);
            if (parentInfo == null) {
                parentInfo = new StateInfo(parent, null);
                mStateInfo.put(parent, parentInfo);
            }
        }
        StateInfo existing = mStateInfo.get(state);
        if (existing != null) {
            if (existing.parent != parentInfo) {
                throw new IllegalStateException(state.getName() + " was already added with another parent");
            }
            return;
        }
        mStateInfo.put(state, new StateInfo(state, parentInfo));
    }

    /**
     * The state entered, together with all its ancestors, by {@link #start()}.
     */
    protected final void setInitialState(State initialState) {
        mInitialState = initialState;
    }

    /**
     * Enters the initial state and its ancestors on the Looper thread, ahead of any message
     * already queued. Only the first call has an effect.
     */
    public void start() {
        synchronized (this) {
            if (mStarted) {
                return;
            }
            if (mInitialState == null || !mStateInfo.containsKey(mInitialState)) {
                throw new IllegalStateException(mName + ": initial state not set or not added");
            }
            mStarted = true;
        }
        mHandler.sendMessageAtFrontOfQueue(mHandler.obtainMessage(SM_START_CMD, START_TOKEN));
    }

    public final void sendMessage(int what) {
        mHandler.sendMessage(mHandler.obtainMessage(what));
    }

    public final void sendMessage(Message msg) {
        mHandler.sendMessage(msg);
    }

    public final void sendMessageDelayed(int what, long delayMillis) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(what), delayMillis);
    }

    /**
     * Keeps a copy of msg (the original is recycled once processing returns) until the next
     * transition, which puts it back at the front of the queue. Call from processMessage.
     */
    protected final void deferMessage(Message msg) {
        Message copy = Message.obtain(msg);
        copy.setTarget(mHandler);
        synchronized (mDeferredMessages) {
            mDeferredMessages.add(copy);
        }
    }

    /**
     * Records the destination; the exits and enters run after the current message (or enter/exit
     * call) returns. A later call before then replaces the destination.
     */
    protected final void transitionTo(IState destState) {
        if (!(destState instanceof State) || !mStateInfo.containsKey(destState)) {
            throw new IllegalArgumentException(mName + ": transition to an unknown state " + destState);
        }
        mDestState = destState;
    }

    /**
     * Removes queued and deferred messages with this what.
     */
    protected final void removeMessages(int what) {
        mHandler.removeMessages(what);
        synchronized (mDeferredMessages) {
            Iterator<Message> it = mDeferredMessages.iterator();
            while (it.hasNext()) {
                Message m = it.next();
                if (m.what == what) {
                    it.remove();
                }
            }
        }
    }

    /**
     * True when a message with this what waits in the queue (delayed ones included) or among the
     * deferred messages.
     */
    protected final boolean hasMessages(int what) {
        if (mHandler.hasMessages(what)) {
            return true;
        }
        synchronized (mDeferredMessages) {
            for (Message m : mDeferredMessages) {
                if (m.what == what) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The current (deepest active) state; null until the start message has run. During enter
     * calls it is already the destination of the transition.
     */
    public final IState getCurrentState() {
        return mCurrentState;
    }

    public final String getName() {
        return mName;
    }

    /**
     * Name of a message's what for logs; subclasses map their own codes.
     */
    protected String getWhatToString(int what) {
        return Integer.toString(what);
    }

    // ---- Looper thread only below ----

    private void enterInitialState() {
        List<StateInfo> toEnter = new ArrayList<>();
        for (StateInfo info = mStateInfo.get(mInitialState); info != null; info = info.parent) {
            toEnter.add(0, info);
        }
        mActivePath.clear();
        mActivePath.addAll(toEnter);
        mCurrentState = mInitialState;
        GLog.v(TAG, mName + " start in " + mInitialState.getName());
        for (StateInfo info : toEnter) {
            info.active = true;
            info.state.enter();
        }
    }

    private void dispatch(Message msg) {
        for (int i = mActivePath.size() - 1; i >= 0; i--) {
            State state = mActivePath.get(i).state;
            if (state.processMessage(msg)) {
                return;
            }
        }
        GLog.w(TAG, mName + " unhandled msg=" + getWhatToString(msg.what) + " in "
                + (mCurrentState == null ? "null" : mCurrentState.getName()));
    }

    private void performTransitions() {
        boolean transitioned = false;
        // enter() or exit() may ask for another transition, so keep going until none is pending.
        while (mDestState != null) {
            StateInfo destInfo = mStateInfo.get(mDestState);
            mDestState = null;
            transitioned = true;

            // The destination and its inactive ancestors, deepest first. The first active state
            // strictly above the destination is the common ancestor (null: a different tree).
            ArrayList<StateInfo> toEnter = new ArrayList<>();
            toEnter.add(destInfo);
            StateInfo common = destInfo.parent;
            while (common != null && !common.active) {
                toEnter.add(common);
                common = common.parent;
            }

            // Exit from the current state up to, not including, the common ancestor.
            while (!mActivePath.isEmpty()) {
                StateInfo top = mActivePath.get(mActivePath.size() - 1);
                if (top == common) {
                    break;
                }
                mActivePath.remove(mActivePath.size() - 1);
                top.state.exit();
                top.active = false;
            }

            // Enter from the common ancestor's child down to the destination.
            for (int i = toEnter.size() - 1; i >= 0; i--) {
                mActivePath.add(toEnter.get(i));
            }
            mCurrentState = destInfo.state;
            GLog.v(TAG, mName + " transition to " + destInfo.state.getName());
            for (int i = toEnter.size() - 1; i >= 0; i--) {
                StateInfo info = toEnter.get(i);
                info.active = true;
                info.state.enter();
            }
        }

        if (transitioned) {
            moveDeferredMessagesToFront();
        }
    }

    private void moveDeferredMessagesToFront() {
        ArrayList<Message> deferred;
        synchronized (mDeferredMessages) {
            if (mDeferredMessages.isEmpty()) {
                return;
            }
            deferred = new ArrayList<>(mDeferredMessages);
            mDeferredMessages.clear();
        }
        // Newest first to the front, so the oldest ends up first in the queue.
        for (int i = deferred.size() - 1; i >= 0; i--) {
            mHandler.sendMessageAtFrontOfQueue(deferred.get(i));
        }
    }
}
