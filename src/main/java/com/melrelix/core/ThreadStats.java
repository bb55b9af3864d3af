package com.melrelix.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The live threads of the JVM, as they were when this was created.
 */
public class ThreadStats
{
    private final List<String> details = new ArrayList<>();

    public ThreadStats()
    {
        List<Thread> threads = new ArrayList<>(Thread.getAllStackTraces().keySet());

        threads.sort(Comparator.comparingLong(Thread::getId));
        for (Thread t : threads)
            details.add(String.format("%d %s %s priority %d%s", t.getId(), t.getName(), t.getState(),
                t.getPriority(), t.isDaemon() ? " daemon" : ""));
    }

    /**
     * Returns one line per thread, in id order: id, name, state, priority and whether daemon.
     */
    public List<String> getDetails()
    {
        return details;
    }
}
