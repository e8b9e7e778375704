/*
 * Turns an asynchronous reply into a blocking call: call registers with BlockingFunMessageQueue
 * under its type name, runs the callback that starts the work, then waits on a latch until the
 * queue's thread passes a result to activate or the timeout passes. It unregisters on every exit
 * path, and result and latch are shared between the two threads.
 */
package com.xiaomi.remotecontrol.file;

import com.xiaomi.remotecontrol.util.GLog;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class BlockingFunction<T> {
    private static final String TAG = "BlockingFunction";
    private String mytype;
    /**
     * Count of one and never reset: once activate has run, later calls on this instance return the
     * stored result without waiting.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private T result;
    private boolean isObserving = false;
    private long timeout = 10000;

    public BlockingFunction(String type) {
        mytype = type;
    }

    public BlockingFunction(String type, long timeout){
        this.mytype = type;
        this.timeout = timeout;
    }

    public T call(Runnable callback) throws Exception {
        return call(callback, null);
    }
    public T call(Runnable callback,IOnError onError) throws Exception {
        try {
            // Registering before the callback runs keeps a fast reply from being dropped by the
            // queue for lack of a subscriber.
            if(!isObserving){
                startObserving();
            }
            callback.run();
            // await gives false when time runs out, so with the default timeout no activate within
            // 10 seconds yields null.
            if(!latch.await(timeout, TimeUnit.MILLISECONDS)) {
                //超时啦
                GLog.d(TAG, mytype+" timeout");
                return null;
            }
            return result;
        }catch (Exception e){
            // Reached when the callback throws or the wait is interrupted: with a handler the
            // exception goes to onError and null is returned, otherwise it is rethrown.
            GLog.e(TAG, mytype+" cb: "+(onError==null)+" error: "+e.getMessage());
            if(onError != null){
                onError.onError(e);
                return null;
            }
            throw e;
        }finally {
            stopObserving();
        }
    }

    public void activate(T result) {
        // Writing result before countDown makes it visible to the thread returning from await.
        this.result = result;
        GLog.d(TAG, mytype+" result: "+result);
        latch.countDown();
    }

    private void startObserving() {
        BlockingFunMessageQueue.getInstance().register(mytype, this);
        isObserving = true;
    }

    private void stopObserving() {
        BlockingFunMessageQueue.getInstance().unregister(mytype, this);
        isObserving = false;
    }

    public static void test(){
        // The main call gets 42 after the sender's 5 s pause; functionSlave, registered in
        // advance, gets 52 before or during its own 2 s wait.
        BlockingFunMessageQueue.getInstance().startProcessingMessages();
        BlockingFunction<Integer> functionSlave = new BlockingFunction<>("slave", 2000);
        BlockingFunMessageQueue.getInstance().register("slave", functionSlave);

        // 模拟在另一个线程中发送消息
        new Thread(() -> {
            try {
                Thread.sleep(5000); // 等待5秒，模拟数据发送延迟
                BlockingFunMessageQueue.getInstance().sendMessage("main", 42);
                BlockingFunMessageQueue.getInstance().sendMessage("slave", 52);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }).start();

        try {
            // 使用线程安全的队列模拟消息等待
            BlockingFunction<Integer> functionMain = new BlockingFunction<Integer>("main");
            Integer resultMain = functionMain.call(()->{
                GLog.d(TAG, "a");
            });
            Integer result = functionSlave.call(()->{
                GLog.d(TAG, "a");
            });
            GLog.d(TAG, "b");
        } catch (Exception e) {
        }
    }

    public interface IOnError{
        void onError(Exception e);
    }
}
