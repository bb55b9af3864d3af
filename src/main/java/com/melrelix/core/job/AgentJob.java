package com.melrelix.core.job;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

/**
 * The agent job class.
 */
public abstract class AgentJob extends Job
{
    /** The job log. */
    static final Logger logger = LogUtils.getLogger(AgentJob.class);

    /** True if hazelcast has been initialised. */
    private static boolean hazelcastInited = false;
    /** The agent map. */
    private static IMap<String, Connection> agentMap;
    /** The job agent map. */
    private static IMap<Name, String> jobAgentMap;
    /** The ssh command queue. */
    private static IQueue<JobExecute> sshCommandQueue;
    /** The agent queue map. */
    private static final Map<String, IQueue<JobExecute>> agentQueueMap = new HashMap<String, IQueue<JobExecute>>();

    /**
     * Creates an agent job object.
     */
    public AgentJob()
    {
        super();
    }
    
    /**
     * Creates an agent job object.
     *
     * @param job The job to copy.
     */
    public AgentJob(Job job)
    {
        super(job);
    }
    
    /**
     * Creates an agent job object with a name.
     *
     * @param name The job name.
     */
    public AgentJob(Name name)
    {
        super(name);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(Action action, long timestamp, Trigger trigger, Status triggerStatus)
    {
        Name jobName = this.getName();
        IQueue<JobExecute> agentCommandQueue = null;

        // Unsupported actions set an ERROR status and queue nothing.
        if (!isAction(action))
        {
            this.setStatus(new Status(jobName, Status.Result.ERROR).setMessage(Localise.format("Action %1$s not supported by %2$s", action, jobName)));
            return;
        }
        else if (!hazelcastInited && !initHazelcast())
        {
            // The Hazelcast handles are fetched lazily on the first execute. Until an instance is
            // present this reports EXCEPTION, and the next execute tries again because the flag
            // stays false.
            this.setStatus(new Status(jobName, Status.Result.EXCEPTION).setMessage(Localise.format("Hazelcast not configured")));
            return;
        }
        
        // What agent to use?
        
        if (action != Action.START)
            // Get agent assigned to this job.
            agentCommandQueue = this.getAgentCommandQueue(jobName);
        
        // Requested on a specific host?
        
        if (agentCommandQueue == null)
            // Use agent running on specified host.
            agentCommandQueue = this.getAgentCommandQueue(this.getHostName().toLowerCase());
        
        // START always picks a queue by the lower-cased host name. Other actions first try the
        // agent already assigned to the job, then the host's agent, then the ssh queue. With no
        // queue found, nothing is queued and no status is set.
        if (agentCommandQueue != null)
            agentCommandQueue.add(new JobExecute(this, action, timestamp, trigger, triggerStatus));
    }

    /**
     * Initialise the hazelcast instances.
     *
     * @return True if hazelcast instances have been set.
     */
    private boolean initHazelcast()
    {
        // The handles are static, so the first job holding a hazelcast instance sets them for
        // every AgentJob.
        if (this.hazelcast != null)
        {
            jobAgentMap = Hazelcast.getJobAgentMap(this.hazelcast);
            agentMap = Hazelcast.getAgentMap(this.hazelcast);
            sshCommandQueue = Hazelcast.getAgentSshCommandQueue(this.hazelcast);

            hazelcastInited = true;
        }

        return hazelcastInited;
    }

    /**
     * Gets the job host name.
     *
     * @return The job host name.
     */
    public abstract String getHostName();
    
    /**
     * Gets the command queue for the named agent.
     *
     * @param agentName The agent name.
     * @return The queue.
     */
    private IQueue<JobExecute> getAgentCommandQueue(String agentName)
    {
        IQueue<JobExecute> agentCommandQueue = null;
        // The agent map is keyed by agent name; here that is the lower-cased host name.
        Connection agentConnection = agentMap.get(agentName);
        
        // Is the agent online?
        
        if (agentConnection != null && agentConnection.isConnected())
            // Use the agent running on the host.
            agentCommandQueue = Hazelcast.getAgentCommandQueue(this.hazelcast, agentName);
        
        // An absent or disconnected agent falls back to the shared ssh command queue.
        if (agentCommandQueue == null)
            agentCommandQueue = sshCommandQueue;
        
        if (agentCommandQueue != null && logger.isDebugEnabled())
            Localise.logWarn(logger, "Agent command queue - %s", agentCommandQueue.getName());
        
        return agentCommandQueue;
    }

    /**
     * Get the agent queue for the agent running the job.
     *
     * @param jobName The job name.
     * @return The agent queue.
     */
    private IQueue<JobExecute> getAgentCommandQueue(Name jobName)
    {
        IQueue<JobExecute> agentCommandQueue = null;
        
        // Does the job have an assigned agent?
        
        String agentName = jobAgentMap.get(jobName);
        
        // Null sends execute on to the host-name lookup.
        if (agentName == null)
            return null;
        
        Connection agentConnection = agentMap.get(agentName);
        
        // Is the agent online?
        
        if (agentConnection != null && agentConnection.isConnected())
        {
            // The job has an assigned agent.
            
            agentCommandQueue = agentQueueMap.get(agentName);
            
            // Queues for assigned agents are cached by name. Queues found by host name are fetched
            // fresh each time.
            if (agentCommandQueue == null)
            {
                agentCommandQueue = Hazelcast.getAgentCommandQueue(this.hazelcast, agentName);
                agentQueueMap.put(agentName, agentCommandQueue);
            }
            
            return agentCommandQueue;
        }
        
        // A disconnected assigned agent also gives null, so the host lookup follows.
        return null;
    }
}
