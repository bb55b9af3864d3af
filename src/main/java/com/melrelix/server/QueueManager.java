package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IQueue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * Looks after the agents' queues: when an agent leaves (or is no longer connected), the job runs
 * waiting on its queue move to the shared ssh queue, which any agent takes from. Only the member
 * owning the agent's entry moves them.
 */
public class QueueManager
{
    private static final Logger logger = LogUtils.getLogger(QueueManager.class);
    private static final Map<String, QueueManager> instances = new HashMap<>();

    private final HazelcastInstance hazelcast;

    private QueueManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        Hazelcast.getAgentMap(hazelcast).addLocalEntryListener(new AgentListener());
    }

    public static synchronized QueueManager getInstance(HazelcastInstance hazelcast)
    {
        return instances.computeIfAbsent(hazelcast.getName(), k -> new QueueManager(hazelcast));
    }

    /** Moves the waiting runs of an agent to the ssh queue; returns how many. */
    public int moveToSshQueue(String agentName)
    {
        IQueue<JobExecute> queue = Hazelcast.getAgentCommandQueue(hazelcast, agentName);
        List<JobExecute> moved = new ArrayList<>();

        queue.drainTo(moved);
        Hazelcast.getAgentSshCommandQueue(hazelcast).addAll(moved);
        if (!moved.isEmpty())
            Localise.logInfo(logger, "Moved %1$d job runs of agent %2$s to the ssh queue", moved.size(), agentName);
        return moved.size();
    }

    private class AgentListener extends Hazelcast.AbstractEntryListener<String, Connection>
    {
        AgentListener()
        {
            super(QueueManager.logger);
        }

        @Override
        public void entryRemoved(EntryEvent<String, Connection> event)
        {
            moveToSshQueue(event.getKey());
        }

        @Override
        public void entryUpdated(EntryEvent<String, Connection> event)
        {
            if (event.getValue() != null && !event.getValue().isConnected())
                moveToSshQueue(event.getKey());
        }
    }
}
