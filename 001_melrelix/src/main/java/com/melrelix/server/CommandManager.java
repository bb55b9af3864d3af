package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.LifecycleEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

/**
 * The server's main loop: it runs until the server stops, that is until its cluster member shuts
 * down. The commands of the clients come through the "melrelix.commands" executor.
 */
public class CommandManager
{
    static final Logger logger = LogUtils.getLogger(CommandManager.class);

    private final HazelcastInstance hazelcast;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public CommandManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        hazelcast.getLifecycleService().addLifecycleListener(event -> {
            if (event.getState() == LifecycleEvent.LifecycleState.SHUTTING_DOWN
                || event.getState() == LifecycleEvent.LifecycleState.SHUTDOWN)
                this.stopped.countDown();
        });
    }

    /**
     * Blocks until the server stops.
     */
    public void run()
    {
        try
        {
            while (this.hazelcast.getLifecycleService().isRunning() && !this.stopped.await(1, TimeUnit.SECONDS))
                ;
        }
        catch (InterruptedException e)
        {
            Localise.logWarn(logger, "Interrupted - %s", e.getMessage());
            Thread.currentThread().interrupt();
        }
        Localise.logDebug(logger, "Command manager stopped");
    }
}
