/*
 * Runs messages and runnables on a background looper thread, handing each plain message to a
 * separately supplied handler's handleMessage, and runs posted runnables on the main thread.
 * Messages sent before the looper is ready are buffered with their delays, then replayed in
 * sending order by onLooperPrepared once the thread handler exists. Queries and removals act on
 * the live queue after that point and on the buffer before it. The target handler is held weakly,
 * so messages arriving after it is collected are dropped.
 */
package com.xiaomi.smarthome.library.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * <pre>
 * A ui-responsive thread to replace Handler
 * <p/>
 * 1. Keep management of messages sent before thread looper ready {keep sending order exactly as they are sent}
 * 2. Maintain an implementation of main thread handler, to run tasks on the UI thread.
 */
public class CommonHandlerThread extends HandlerThread {

    private Handler mHandler;

    /**
     * Weak, so a dropped target handler is not kept alive by this thread; messages then go
     * nowhere.
     */
    private WeakReference<Handler> mRefThreadHandler;

    private Handler mUiHandler;

    /**
     * Each pair is a message and its delay in milliseconds; the list's own monitor guards it and
     * the handoff to mHandler.
     */
    private final List<Pair<Message, Long>> mPendingMsgList = new ArrayList<>();

    public CommonHandlerThread(String threadName) {
        super(threadName);
        // With a null handler the weak reference is empty and messages are discarded until
        // setThreadHandler is called.
        initThread(null);
    }

    public CommonHandlerThread(String threadName, Handler handler) {
        super(threadName);
        initThread(handler);
    }

    public void setThreadHandler(Handler handler) {
        mRefThreadHandler = new WeakReference<>(handler);
    }

    private void initThread(Handler handler) {
        setThreadHandler(handler);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mRefThreadHandler != null) {
                    Handler handler = mRefThreadHandler.get();
                    if (handler != null) {
                        // Called directly on this looper thread; messages carrying a runnable are
                        // run by dispatchMessage and never reach this point.
                        handler.handleMessage(msg);
                    }
                }
            }
        };

        // Sharing this lock with sendMessageDelayed means a message is either buffered before this
        // drain or sent straight to mHandler, so none is stranded.
        synchronized (mPendingMsgList) {
            for (Pair<Message, Long> msgInfo : mPendingMsgList) {
                Message msg = msgInfo.first;
                Long delayMillis = msgInfo.second;
                // Delays restart at replay: a 500 ms message buffered 100 ms before the looper was
                // ready fires about 600 ms after it was sent.
                mHandler.sendMessageDelayed(msg, delayMillis);
            }

            mPendingMsgList.clear();
        }
    }

    //--------------------------------------- UI thread supports ---------------------------------------

    public void post(Runnable r) {
        mUiHandler.post(r);
    }

    public void postDelayed(Runnable r, long delayMillis) {
        mUiHandler.postDelayed(r, delayMillis);
    }

    //------------------------------------ Threaded message queue. -------------------------------------

    public void sendMessageDelayed(Message msg, long delayMillis) {
        if (mHandler != null) {
            mHandler.sendMessageDelayed(msg, delayMillis);
        } else {
            synchronized (mPendingMsgList) {
                // Rechecked under the lock because onLooperPrepared may have assigned mHandler and
                // drained the buffer since the unlocked check.
                if (mHandler != null) {
                    mHandler.sendMessageDelayed(msg, delayMillis);
                } else {
                    mPendingMsgList.add(new Pair<>(msg, delayMillis));
                }
            }
        }
    }

    public void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    public void sendMessage(int msgType, Object msgObj) {
        sendMessage(obtainMessage(msgType, msgObj));
    }

    public Message obtainMessage(int msgType, Object msgObj) {
        // The null target is filled in by mHandler when the message is sent.
        return Message.obtain(null, msgType, msgObj);
    }

    public void executeDelayed(Runnable r, long delayMillis) {
        // The runnable becomes the message callback, so the looper runs it itself instead of
        // forwarding to the target handler.
        sendMessageDelayed(Message.obtain(null, r), delayMillis);
    }

    public void execute(Runnable r) {
        executeDelayed(r, 0);
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        sendMessageDelayed(Message.obtain(null, what), delayMillis);
    }

    public void sendEmptyMessage(int what) {
        sendEmptyMessageDelayed(what, 0);
    }

    public void destroy() {
        // the looper may not be prepared yet
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.quit();
    }

    //-------------------------------------- Message queries. ------------------------------------------

    public boolean hasMessages(int msgType) {
        if (mHandler != null) {
            return mHandler.hasMessages(msgType);
        } else {
            synchronized (mPendingMsgList) {
                for (Pair<Message, Long> pair : mPendingMsgList) {
                    if (pair.first.what == msgType) {
                        return true;
                    }
                }
                return false;
            }
        }
    }

    public void removeMessages(int msgType) {
        if (mHandler != null) {
            mHandler.removeMessages(msgType);
        } else {
            synchronized (mPendingMsgList) {
                // Matches are collected first, since removing while iterating the list would throw
                // ConcurrentModificationException.
                List<Pair<Message, Long>> removeList = new ArrayList<>();
                for (Pair<Message, Long> pair : mPendingMsgList) {
                    if (pair.first.what == msgType) {
                        removeList.add(pair);
                    }
                }
                mPendingMsgList.removeAll(removeList);
            }
        }
    }
}
