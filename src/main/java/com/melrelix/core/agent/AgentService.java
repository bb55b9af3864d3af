package com.melrelix.core.agent;

import com.melrelix.core.Service;
import com.melrelix.core.ServiceException;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.message.JobExecute;

/**
 * Runs the jobs of one type that the agent takes from its queue, reporting their statuses to a
 * listener.
 */
public abstract class AgentService extends Service
{
    /**
     * Receives the statuses of the jobs run.
     */
    public interface Listener
    {
        void statusChanged(Status status);
    }

    /** The listener, or null. */
    private Listener listener;

    protected AgentService(String serviceName)
    {
        super(serviceName);
    }

    @Override
    protected abstract void init() throws ServiceException;

    /**
     * Returns the job type this service runs.
     */
    public abstract Job.Type getJobType();

    /**
     * Starts an action on a job; the statuses follow through the listener.
     */
    public abstract void execute(JobExecute command) throws ServiceException;

    /**
     * Stops the service.
     */
    public abstract void close();

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    protected void notifyListener(Status status)
    {
        if (this.listener != null)
            this.listener.statusChanged(status);
    }
}
