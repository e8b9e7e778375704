/*
 * Turns an asynchronous reply into a blocking call. call() registers the instance under its type
 * string with BlockinkFunMessageQueue, runs the given action, then waits on a latch. It returns
 * when activate() delivers a result or when the timeout passes (10000 ms by default). The queue's
 * worker thread calls activate when a message of that type arrives, and call unregisters in
 * finally whether it returns, times out or fails.
 */
package com.melrino.mipad.common;

import com.orhanobut.logger.Logger;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/***
 *  阻塞函数，call 之后，必须要等到回调的结果为止。
 *  实现用 msg 通信 实现
 */
public class BlockingFunction<T> {
    /**
     * The latch counts down once and is never reset, so a second call on the same instance returns
     * the earlier result at once without waiting.
     */
    private CountDownLatch latch = new CountDownLatch(1);

    private T result;

    private String mytype ;
    private long timeout= 10000;

    private boolean isObserving = false;


    public interface IOnError {
        void onError(Exception ex);
    }

    public BlockingFunction(String type){
        mytype = type ;
    }

    public BlockingFunction(String type, long timeout){
        mytype = type ;
        this.timeout = timeout ;
    }

    public T call(Runnable runnable) throws Exception {
        return call(runnable, null);
    }

    public T call(Runnable runnable, IOnError onError) throws Exception {
        try {
            if(!isObserving){
                startObserving();
            }

            runnable.run();

            // Wait for the result
             boolean awaited = latch.await(timeout, TimeUnit.MILLISECONDS);
            if (!awaited) {
                // Handle the case where waiting timed out
                Logger.d(mytype + " timeout" );
                return null;
            }

            return result;
        } catch (Exception e) {
            Logger.e(mytype + " cb: " +(onError==null) + " error: " + e.getMessage());
            // Without onError the exception is rethrown; with one, the handler runs and null is
            // returned. An interrupt during the wait also ends up here.
            if (onError == null) {
                throw e;
            } else {
                onError.onError(e);
                return null;
            }
        } finally {
            stopObserving();

        }
    }

    /**
     * Runs on the queue's worker thread; result is stored before countDown, and the latch makes
     * that write visible to the waiting thread.
     */
    public void activate(T result) {
        this.result = result;
        Logger.d(mytype + " result: " +result );
        latch.countDown();
    }

    private void startObserving() {
        BlockinkFunMessageQueue.getInstance().register(mytype, this);
        isObserving = true;
    }

    private void stopObserving() {
        BlockinkFunMessageQueue.getInstance().unregister(mytype, this);
        isObserving = false;
    }

    // Test method
    public static void test() {
        BlockinkFunMessageQueue.getInstance().startProcessingMessages(); // Start processing

        String mainType = "main" ;
        String slaveType = "slave" ;

        BlockingFunction<Integer> slave = new BlockingFunction<>(slaveType, 2000);
        BlockinkFunMessageQueue.getInstance().register(slaveType, slave);

        // Create a thread that waits for 5 seconds and then sends a message
        new Thread(() -> {
            try {
                Thread.sleep(5000); // Wait for 5 seconds
                BlockinkFunMessageQueue.getInstance().sendMessage(mainType, 42); // Send message with Integer 42
                BlockinkFunMessageQueue.getInstance().sendMessage(slaveType, 52); // Send message with Integer 52
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

        // Setup a blocking function and wait to receive a message
        try {
            Integer result = new BlockingFunction<Integer>(mainType).call(() -> Logger.d("a"));
            Integer sResult = slave.call(() -> Logger.d("a"));
            Logger.d("b");
        } catch (Exception e) {
        }
    }
}
