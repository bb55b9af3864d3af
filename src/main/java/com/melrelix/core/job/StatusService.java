package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.melrelix.core.Service;

import java.util.List;

/**
 * Where job statuses are kept (a database, a cloud table ...).
 */
public abstract class StatusService extends Service
{
    protected StatusService(String serviceName)
    {
        super(serviceName);
    }

    /** The status of a job at a timestamp, with its output if asked and stored. */
    public abstract Status getStatus(Name name, long timestamp, boolean includeOutput);

    /** The statuses of a job between two timestamps. */
    public abstract List<Status> getStatusesRange(Name name, long startTimestamp, long endTimestamp);

    /** At most count statuses of a job up to a timestamp. */
    public abstract List<Status> getStatusesCount(Name name, long count, long endTimestamp);

    /** The latest status of every job. */
    public abstract List<Status> getStatuses();

    public abstract void saveStatus(Status status);

    /** Removes statuses older than a limit; returns how many. */
    public abstract int removeStatuses(long limit);

    public abstract int removeStatuses(Name name, long limit);
}
