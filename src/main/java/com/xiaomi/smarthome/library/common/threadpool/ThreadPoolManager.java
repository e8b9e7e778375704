package com.xiaomi.smarthome.library.common.threadpool;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shared background executors: a fixed pool for short tasks and a growing one for blocking I/O
 * (used by the LAN device search, which stays out of this build).
 */
public class ThreadPoolManager {

    private static final ExecutorService sTaskExecutor =
            Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()), factory("sh-task"));
    private static final ExecutorService sIoExecutor = Executors.newCachedThreadPool(factory("sh-io"));

    public static void executeTask(Runnable task) {
        sTaskExecutor.execute(task);
    }

    public static void executeIoTask(Runnable task) {
        sIoExecutor.execute(task);
    }

    private static ThreadFactory factory(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
