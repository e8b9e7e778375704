/*
 * Routes messages by type name to at most one BlockingFunction per type. sendMessage only
 * enqueues; a background thread started by the constructor takes messages in arrival order and
 * calls activate on whichever subscriber is registered for that type at that moment. A message
 * whose type has no subscriber when it is taken is dropped, so a subscriber has to register before
 * its message is processed.
 */
package com.xiaomi.remotecontrol.file;

import com.xiaomi.remotecontrol.util.GLog;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockingFunMessageQueue {
    private static final String TAG = "BlockingFunMessageQueue";
    /**
     * Built at class initialization, so the processing thread is already running when getInstance
     * first returns.
     */
    private static final BlockingFunMessageQueue instance = new BlockingFunMessageQueue();
    private final Map<String, BlockingFunction<?>> subscribers = new ConcurrentHashMap<>();
    private final BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<>();

    private BlockingFunMessageQueue() {
        startProcessingMessages();
    }

    public static BlockingFunMessageQueue getInstance() {
        return instance;
    }

    public void cancelAllSubscriber(){
        for(Map.Entry<String, BlockingFunction<?>> entry : subscribers.entrySet()){
            // Wakes each registered subscriber by handing it Boolean false as its result.
            activateSubscriber(entry.getValue(), false);
        }
    }
    public <T> void register(String typeName, BlockingFunction<T> subscriber) {
        // put replaces any subscriber already under this type, so the latest registration receives
        // the next message.
        subscribers.put(typeName, subscriber);
    }

    public <T> void unregister(String typeName, BlockingFunction<T> subscriber) {
        // Removes the entry only while it still maps to this subscriber, so a newer registration
        // under the same type survives.
        subscribers.remove(typeName, subscriber);
    }

    public void sendMessage(String typeName, Object data) {
        GLog.d(TAG, "queue ："+typeName+" "+data);
        messageQueue.offer(new Message(typeName, data));
    }

    public void startProcessingMessages() {
        new Thread(() -> {
            try {
                while (true) {
                    // take blocks until a message arrives; an interrupt ends the loop and with it
                    // the thread.
                    Message message = messageQueue.take();
                    handleMessage(message);
                }
            } catch (InterruptedException e) {
                GLog.e(TAG, e.getMessage());
            }
        }).start();
    }

    private void handleMessage(Message message) {
        BlockingFunction<?> subscriber = subscribers.get(message.type);
        if (subscriber != null) {
            activateSubscriber(subscriber, message.data);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> void activateSubscriber(BlockingFunction<?> subscriber, Object data) {
        ((BlockingFunction<T>) subscriber).activate((T) data);
    }


    private static class Message {
        private final String type;
        private final Object data;

        public Message(String type, Object data) {
            this.type = type;
            this.data = data;
        }
    }
}
