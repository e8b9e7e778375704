/*
 * Routes typed messages to waiting BlockingFunction instances. sendMessage enqueues a type/data
 * pair, and a background thread takes messages one at a time and activates whichever subscriber is
 * registered for that type. Subscribers live in a concurrent map keyed by type, so each type has
 * at most one subscriber.
 */
package com.melrino.mipad.common;

import com.orhanobut.logger.Logger;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class BlockinkFunMessageQueue {
    private static final BlockinkFunMessageQueue instance = new BlockinkFunMessageQueue();
    private final Map<String, BlockingFunction<?>> subscribers = new ConcurrentHashMap<>();

    private final BlockingQueue<Message> messageQueue = new LinkedBlockingQueue<>();

    private BlockinkFunMessageQueue() {
        // The singleton constructor already starts a worker, so each further
        // startProcessingMessages call adds another thread taking from the same queue.
        startProcessingMessages(); // Start processing messages in a separate thread
    }

    public static BlockinkFunMessageQueue getInstance() {
        return instance;
    }

    public void cancelAllSubscriber(){
        for (Map.Entry<String, BlockingFunction<?>> entry : subscribers.entrySet()) {
            BlockingFunction<?> subscriber = entry.getValue();
            // Wakes every registered subscriber with Boolean false through an unchecked cast.
            activateSubscriber(subscriber, false);
        }
    }

    public <T> void register(String type, BlockingFunction<T> subscriber) {
        // Registering a second subscriber for the same type replaces the first, which then
        // receives nothing and waits until its timeout.
        subscribers.put(type, subscriber);
    }

    public <T> void unregister(String type, BlockingFunction<T> subscriber) {
        subscribers.remove(type, subscriber); // Only removes the entry if it still maps to this subscriber
    }

    public void sendMessage(String type, Object data) {
        Logger.d("queue ："+type + " " + data);
        messageQueue.offer(new Message(type, data)); // Add message to the queue
    }

    public void startProcessingMessages() {
        new Thread(() -> {
            try {
                while (true) {
                    Message message = messageQueue.take(); // Wait for the next message
                    handleMessage(message); // Handle the message
                }
            } catch (InterruptedException e) {
                // Handle interruption
                Logger.e(e.getMessage());
            }
        }).start();
    }

    private void handleMessage(Message message) {
        BlockingFunction<?> subscriber = subscribers.get(message.type);
        // A message whose type has no subscriber is dropped, so a reply sent before call()
        // registers is lost.
        if (subscriber != null) {
            activateSubscriber(subscriber, message.data);
        }
    }

    private <T> void activateSubscriber(BlockingFunction<?> subscriber, Object data) {
        BlockingFunction<T> typedSubscriber = (BlockingFunction<T>) subscriber;
        typedSubscriber.activate((T) data);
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
