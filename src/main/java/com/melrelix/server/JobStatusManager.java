package com.melrelix.server;

import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.IntegerConfig;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;
import com.melrelix.service.aws.AWSStatusService;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.Logger;

/**
 * The statuses of the jobs: the latest of each job in a cluster map (in its protobuf form, so it
 * needs no Hazelcast serializer), a bounded history per job in each member's memory, and, when
 * one is chosen, a status service that keeps them all. A new latest status is handed to
 * JobManager, which starts the jobs whose conditions it meets.
 */
public class JobStatusManager
{
    private static final Logger logger = LogUtils.getLogger(JobStatusManager.class);

    /** The status service: none (the default), "aws" or "jdbc". */
    @StringConfig.Annotation(description = "Status service: none, aws or jdbc", regex = "(?i)|none|aws|jdbc", startup = true)
    public static final String STATUS_SERVICE = "melrelix.status.service";

    /** How many statuses of each job a member keeps in memory. */
    @IntegerConfig.Annotation(description = "Statuses kept in memory per job", defaultValue = 100, minValue = 1)
    public static final String STATUS_HISTORY_MAX = "melrelix.status.history.max";

    public static final String STATUS_MAP_NAME = "melrelix.job.status";
    /** The executor that carries the statuses of the agents' job runs to the servers. */
    public static final String STATUS_EXECUTOR = "melrelix.statuses";

    static
    {
        Configs.addConfigs(JobStatusManager.class);
    }

    private static final Map<String, JobStatusManager> instances = new HashMap<>();

    private final HazelcastInstance hazelcast;
    private final IMap<Name, byte[]> statuses;
    private final Map<Name, Deque<Status>> history = new HashMap<>();
    private volatile boolean active = true;
    private volatile StatusService statusService = null;

    private JobStatusManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        this.statuses = hazelcast.getMap(STATUS_MAP_NAME);
        this.statuses.addEntryListener(new StatusListener(), true);
    }

    public static synchronized JobStatusManager getInstance(HazelcastInstance hazelcast)
    {
        return instances.computeIfAbsent(hazelcast.getName(), k -> new JobStatusManager(hazelcast));
    }

    /** While inactive (loading), statuses are neither saved to the service nor acted on. */
    public JobStatusManager setActive(boolean active)
    {
        this.active = active;
        return this;
    }

    public boolean isActive()
    {
        return active;
    }

    public StatusService getStatusService()
    {
        return statusService;
    }

    /** Chooses the status service by {@link #STATUS_SERVICE} and connects it. */
    public synchronized void reloadService() throws ServiceException
    {
        String kind = Configs.get(STATUS_SERVICE, "");
        StatusService service;

        kind = kind == null ? "" : kind.trim().toLowerCase();
        if (kind.isEmpty() || kind.equals("none"))
            service = null;
        else if (kind.equals("aws"))
            service = new AWSStatusService();
        else if (kind.equals("jdbc"))
        {
            // Found by name: the JDBC service is built only when its client is.
            try
            {
                service = (StatusService) Class.forName("com.melrelix.service.jdbc.JDBCStatusService").getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException | LinkageError e)
            {
                throw new ServiceException(Localise.format("Status service %1$s is not available - %2$s", kind, e.toString()));
            }
        }
        else
            throw new ServiceException(Localise.format("Unknown status service %1$s", kind));
        if (statusService != null)
            statusService.disconnect();
        statusService = null;
        if (service != null)
            service.connect();
        statusService = service;
    }

    /**
     * Records a status: it becomes the job's latest (and so reaches every member's history and
     * the conditions of other jobs), and is saved to the status service.
     */
    public void setStatus(Status status)
    {
        Status last = getLastStatus(status.getName());

        // A run's statuses share the start time of its first one.
        if (last != null && last.isActive() && status.getStartTimestamp() >= last.getStartTimestamp())
            status.setStartTimestamp(last.getStartTimestamp());
        statuses.set(status.getName(), status.toProto().build().toByteArray());
        StatusService service = statusService;
        if (active && service != null && service.isConnected())
        {
            try
            {
                service.saveStatus(status);
            }
            catch (RuntimeException e)
            {
                Localise.logError(logger, e, "Could not save status of %1$s - %2$s", status.getName(), e.getMessage());
            }
        }
    }

    /** Shows a job's new mode on its latest status (an active run keeps its state). */
    public void setMode(Name name, Job.Mode mode)
    {
        Status last = getLastStatus(name);
        if (active && last != null && last.isInactive() && mode != Job.Mode.ENABLED && !last.getState().name().equals(mode.name()))
            statuses.set(name, last.setMode(mode).toProto().build().toByteArray());
    }

    /** The latest status of a job, or null if it has none. */
    public Status getLastStatus(Name name)
    {
        return parse(statuses.get(name));
    }

    /** The latest status of a job, or one made from its mode if it has none. */
    public Status getStatus(Name name, Job.Mode mode)
    {
        Status status = getLastStatus(name);
        return status != null ? status : new Status(name, mode != null ? mode : Job.Mode.ENABLED);
    }

    /** The latest status of every job that has one. */
    public List<Status> getStatuses()
    {
        List<Status> list = new ArrayList<>();
        for (byte[] data : statuses.values())
        {
            Status status = parse(data);
            if (status != null) list.add(status);
        }
        return list;
    }

    /** A job's statuses between two times (to < from: until now), oldest first. */
    public List<Status> getStatuses(Name name, long from, long to)
    {
        StatusService service = statusService;
        if (service != null && service.isConnected())
            return service.getStatusesRange(name, from, to);
        List<Status> list = new ArrayList<>();
        for (Status status : getHistory(name))
            if (status.getTimestamp() >= from && (to < from || status.getTimestamp() <= to)) list.add(status);
        return list;
    }

    /** At most count of a job's statuses up to a time, oldest first. */
    public List<Status> getStatuses(Name name, int count, long to)
    {
        StatusService service = statusService;
        if (service != null && service.isConnected())
            return service.getStatusesCount(name, count, to);
        List<Status> list = new ArrayList<>();
        for (Status status : getHistory(name))
            if (status.getTimestamp() <= to) list.add(status);
        return list.subList(Math.max(0, list.size() - count), list.size());
    }

    /** The statuses of a job this member has seen, oldest first. */
    public List<Status> getHistory(Name name)
    {
        synchronized (history)
        {
            Deque<Status> deque = history.get(name);
            return deque != null ? new ArrayList<>(deque) : new ArrayList<>();
        }
    }

    /** Forgets a removed job's statuses. */
    public void removeStatuses(Name name)
    {
        statuses.delete(name);
        synchronized (history)
        {
            history.remove(name);
        }
    }

    private static Status parse(byte[] data)
    {
        try
        {
            return data != null ? new Status().fromProto(data) : null;
        }
        catch (InvalidProtocolBufferException e)
        {
            Localise.logError(logger, "Invalid status - %1$s", e.getMessage());
            return null;
        }
    }

    private void received(Status status)
    {
        if (status == null) return;
        int max = Math.max(1, Configs.get(STATUS_HISTORY_MAX, 100));
        synchronized (history)
        {
            Deque<Status> deque = history.computeIfAbsent(status.getName(), k -> new ArrayDeque<>());
            deque.addLast(status);
            while (deque.size() > max) deque.removeFirst();
        }
        if (active)
            JobManager.getInstance(hazelcast).statusChanged(status);
    }

    /** Runs on every member for each new latest status. */
    private class StatusListener implements EntryAddedListener<Name, byte[]>, EntryUpdatedListener<Name, byte[]>
    {
        @Override
        public void entryAdded(EntryEvent<Name, byte[]> event)
        {
            received(parse(event.getValue()));
        }

        @Override
        public void entryUpdated(EntryEvent<Name, byte[]> event)
        {
            received(parse(event.getValue()));
        }
    }

    /**
     * Sends a status from a client (an agent) to the server owning the job, which records it,
     * and waits for it to be recorded, so that a run's statuses keep their order.
     */
    public static void sendStatus(HazelcastInstance client, Status status) throws InterruptedException, ExecutionException, TimeoutException
    {
        client.getExecutorService(STATUS_EXECUTOR).submitToKeyOwner(new StatusTask(status), status.getName()).get(30, TimeUnit.SECONDS);
    }

    /** Records a status on the member that owns the job. */
    private static class StatusTask implements java.util.concurrent.Callable<Boolean>, Serializable, HazelcastInstanceAware
    {
        private static final long serialVersionUID = 1L;
        private final byte[] status;
        private transient HazelcastInstance hazelcast;

        StatusTask(Status status)
        {
            this.status = status.toProto().build().toByteArray();
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcast)
        {
            this.hazelcast = hazelcast;
        }

        @Override
        public Boolean call() throws InvalidProtocolBufferException
        {
            JobStatusManager.getInstance(hazelcast).setStatus(new Status().fromProto(status));
            return true;
        }
    }
}
