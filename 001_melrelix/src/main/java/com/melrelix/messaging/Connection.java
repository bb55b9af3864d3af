package com.melrelix.messaging;

import com.hazelcast.core.HazelcastInstance;

/**
 * A connection of this program to the cluster, through its Hazelcast instance.
 */
public abstract class Connection
{
    /** The kind of program that connects. */
    public enum Type
    {
        SERVER,
        AGENT,
        WEB,
        CLI
    }

    /** Is told when the state of a connection changes. */
    public interface ConnectionListener
    {
        void connected(String reason);

        void disconnected(String reason);

        void closed(String reason);

        void locked(String reason);
    }

    protected HazelcastInstance hazelcast;
    private volatile boolean closing = false;

    public HazelcastInstance getHazelcast()
    {
        return this.hazelcast;
    }

    public boolean isConnected()
    {
        return !this.closing && this.hazelcast != null && this.hazelcast.getLifecycleService().isRunning();
    }

    public boolean isClosing()
    {
        return this.closing;
    }

    public void close()
    {
        this.closing = true;
        if (this.hazelcast != null)
            this.hazelcast.shutdown();
    }
}
