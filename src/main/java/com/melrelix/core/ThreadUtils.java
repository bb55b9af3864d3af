package com.melrelix.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Background threads. All are daemon threads, so they never keep the JVM alive.
 */
public class ThreadUtils
{
    private static final AtomicInteger threadCount = new AtomicInteger();
    private static final ThreadFactory factory = runnable ->
    {
        Thread thread = new Thread(runnable, "worker-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    };
    /** Grows as needed and reuses idle threads. */
    private static final ExecutorService pool = Executors.newCachedThreadPool(factory);

    /**
     * Runs a task on the shared pool.
     */
    public static Future<?> submit(Runnable task)
    {
        return pool.submit(task);
    }

    /**
     * Returns a new daemon thread for a task, not yet started.
     */
    public static Thread getThread(Runnable task)
    {
        return factory.newThread(task);
    }
}
