/*
 * Connects the shared job map to a per-member Quartz scheduler and to status-driven starts. The
 * entry listener keeps the local conditions map and Quartz triggers in step with every job change.
 * Schedule fires, remote execute calls and status changes all end in run, on the key owner only.
 * run checks the mode, records the start time and passes statuses back to JobStatusManager.
 * startScheduler must be called before anything is scheduled, because schedule does nothing while
 * the scheduler field is null.
 */
package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.core.schedule.Schedule;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.io.Serializable;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.spi.MutableTrigger;

/**
 * The jobs of the cluster (kept in DataManager's job map) and their runs. Each member keeps a
 * Quartz scheduler (in memory) with a trigger per schedule of every job; a job runs only on the
 * member that owns its key in the cluster, so a run happens once however many servers there are.
 * A job also starts when a new status of another job meets its conditions. Its mode decides
 * whether it runs (ENABLED), reports a bypass without running (BYPASS) or does nothing
 * (DISABLED).
 */
public class JobManager implements Persist.Listener
{
    private static final Logger logger = LogUtils.getLogger(JobManager.class);

    /**
     * Name of the Hazelcast map holding each job's last start time in epoch milliseconds;
     * statusChanged reads it to bound which statuses count toward conditions.
     */
    public static final String LAST_RUN_MAP_NAME = "melrelix.job.lastrun";
    /** The prefix of the cluster's counter of the day's job executions, e.g. melrelix.executions.2026-12-17. */
    public static final String EXECUTIONS_NAME = "melrelix.executions.";
    /**
     * Key under which this manager is put in the Quartz scheduler context; ScheduleFire is built
     * by Quartz itself and finds its manager through it.
     */
    private static final String CONTEXT_KEY = JobManager.class.getName();
    /**
     * Job data key for the job name as a string; ScheduleFire turns it back into a Name with
     * Name.parse.
     */
    private static final String DATA_NAME = "name";
    /**
     * Trigger data key for the schedule's position in the job's schedule list, so a fire can be
     * traced back to its Schedule and action.
     */
    private static final String DATA_SCHEDULE = "schedule";

    /**
     * One manager per Hazelcast instance name; only read and written inside the synchronized
     * getInstance.
     */
    private static final Map<String, JobManager> instances = new HashMap<>();

    private final HazelcastInstance hazelcast;
    private final IMap<Name, Job> jobs;
    private final IMap<Name, Long> lastRuns;
    /** The conditions of each job that has some, as this member last saw them. */
    private final Map<Name, List<Condition>> conditions = new ConcurrentHashMap<>();
    /**
     * Null before startScheduler and after stopScheduler; schedule, unschedule and
     * getNextExecution synchronize on this manager and do nothing while it is null.
     */
    private Scheduler scheduler = null;

    private JobManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        // The same IMap that DataManager hands out, so jobs written through either class reach
        // this manager's listener.
        this.jobs = DataManager.getInstance(hazelcast).getJobs();
        this.lastRuns = hazelcast.getMap(LAST_RUN_MAP_NAME);
        // The true flag makes events carry the job value, which JobListener needs to read
        // conditions and schedules.
        this.jobs.addEntryListener(new JobListener(), true);
        // Jobs already present get no add event, so their conditions are loaded here; they are not
        // scheduled yet because the scheduler only exists after startScheduler, which schedules
        // every job itself.
        for (Job job : jobs.values())
            setConditions(job);
    }

    public static synchronized JobManager getInstance(HazelcastInstance hazelcast)
    {
        return instances.computeIfAbsent(hazelcast.getName(), k -> new JobManager(hazelcast));
    }

    /**
     * Loaded jobs go through setJob so their calendar links and mode are set as well; any other
     * message type is logged and dropped.
     */
    @Override
    public void messageLoaded(Name name, Message<?> message) throws Persist.PersistException
    {
        if (message instanceof Job)
            setJob((Job) message);
        else
            Localise.logWarn(logger, "Unexpected message %1$s - %2$s", name, message.getClass().getSimpleName());
    }

    public boolean isJob(Name name)
    {
        return jobs.containsKey(name);
    }

    public Job getJob(Name name)
    {
        return jobs.get(name);
    }

    public Collection<Job> getJobs()
    {
        return jobs.values();
    }

    /** Adds or replaces a job; every member's scheduler follows. */
    public void setJob(Job job)
    {
        // put returns the replaced job, which is needed to undo its calendar link.
        Job old = jobs.put(job.getName(), job);

        // The old link is removed before the new one is added, so a job moved to another calendar
        // does not stay on the old one; an unchanged calendar is removed and added again.
        if (old != null && old.hasCalendar())
            CalendarManager.getInstance(hazelcast).deleteCalendarJob(old);
        if (job.hasCalendar())
            CalendarManager.getInstance(hazelcast).addCalendarJob(job);
        JobModeManager.getInstance(hazelcast).setMode(job.getName(), job.getMode());
    }

    /** Removes a job, its mode and its statuses; returns it, or null if there was none. */
    public Job deleteJob(Name name)
    {
        // Only when a job was really removed are its calendar link, mode, statuses and last start
        // time cleared; a missing name returns null and touches nothing else.
        Job old = jobs.remove(name);

        if (old != null)
        {
            if (old.hasCalendar())
                CalendarManager.getInstance(hazelcast).deleteCalendarJob(old);
            JobModeManager.getInstance(hazelcast).setMode(name, null);
            JobStatusManager.getInstance(hazelcast).removeStatuses(name);
            lastRuns.delete(name);
        }
        return old;
    }

    /** Starts this member's scheduler with every job's schedules. */
    public synchronized void startScheduler()
    {
        // A second call while running does nothing, so the scheduler and its triggers are never
        // built twice.
        if (scheduler != null)
            return;
        Properties properties = new Properties();
        // Quartz looks schedulers up by instance name, so adding the Hazelcast instance name gives
        // each instance in one JVM its own scheduler.
        properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "melrelix-" + hazelcast.getName());
        // Triggers live only in memory; they are rebuilt from the job map each time the scheduler
        // starts.
        properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
        properties.setProperty(StdSchedulerFactory.PROP_THREAD_POOL_CLASS, "org.quartz.simpl.SimpleThreadPool");
        // At most four schedule fires run at the same time on this member; further fires wait for
        // a free thread.
        properties.setProperty("org.quartz.threadPool.threadCount", "4");
        // Daemon threads do not keep the JVM alive once everything else has stopped.
        properties.setProperty("org.quartz.threadPool.makeThreadsDaemons", "true");
        properties.setProperty("org.quartz.scheduler.makeSchedulerThreadDaemon", "true");
        try
        {
            Scheduler s = new StdSchedulerFactory(properties).getScheduler();
            // The context entry and the field are set before the jobs are scheduled, since
            // schedule returns early while the field is null and ScheduleFire needs the context
            // entry.
            s.getContext().put(CONTEXT_KEY, this);
            scheduler = s;
            for (Job job : jobs.values())
                schedule(job);
            // Triggers are only started once all jobs are registered.
            s.start();
            Localise.logInfo(logger, "Scheduler started with %1$d jobs", jobs.size());
        }
        catch (SchedulerException e)
        {
            // A failure is logged and not rethrown, so the caller keeps going without scheduled
            // runs.
            Localise.logError(logger, e, "Could not start the scheduler - %1$s", e.getMessage());
        }
    }

    /** Stops this member's scheduler. */
    public synchronized void stopScheduler()
    {
        if (scheduler == null)
            return;
        try
        {
            // false means shutdown does not wait for running jobs to finish.
            scheduler.shutdown(false);
        }
        catch (SchedulerException e)
        {
            Localise.logWarn(logger, "Could not stop the scheduler - %1$s", e.getMessage());
        }
        // Clearing the field lets a later startScheduler build a new scheduler.
        scheduler = null;
    }

    /** The next time a job's schedules fire on this member, or -1. */
    public synchronized long getNextExecution(Name name)
    {
        // The smallest next fire time over the job's triggers, e.g. triggers due at 5000 and 3000
        // give 3000; it stays -1 with no scheduler, no triggers or no future fire.
        long next = -1;
        try
        {
            if (scheduler != null)
                for (org.quartz.Trigger t : scheduler.getTriggersOfJob(new JobKey(name.toString())))
                    if (t.getNextFireTime() != null && (next < 0 || t.getNextFireTime().getTime() < next))
                        next = t.getNextFireTime().getTime();
        }
        catch (SchedulerException e)
        {
            Localise.logWarn(logger, "Could not read the schedule of %1$s - %2$s", name, e.getMessage());
        }
        return next;
    }

    /**
     * Rebuilds a job's triggers from scratch: deleting the Quartz job first also drops its old
     * triggers, so an update or a newly disabled job leaves none behind.
     */
    private synchronized void schedule(Job job)
    {
        if (scheduler == null)
            return;
        JobKey key = new JobKey(job.getName().toString());
        try
        {
            scheduler.deleteJob(key);
            if (job.isDisabled() || !job.hasSchedule())
                return;
            JobDetail detail = JobBuilder.newJob(ScheduleFire.class).withIdentity(key)
                .usingJobData(DATA_NAME, job.getName().toString()).build();
            Set<org.quartz.Trigger> triggers = new HashSet<>();
            int i = 0;
            for (Schedule schedule : job.getSchedules())
            {
                // Each schedule supplies its own Quartz trigger; the cast to MutableTrigger is
                // what allows its key and job key to be set here.
                org.quartz.Trigger trigger = schedule.getTrigger();
                MutableTrigger t = (MutableTrigger) trigger;
                // Trigger keys are the job key's name plus "#" and the index, e.g. "#0" and "#1"
                // for a job with two schedules, so they never clash between jobs.
                t.setKey(new TriggerKey(key.getName() + "#" + i, key.getGroup()));
                t.setJobKey(key);
                // The index grows even for triggers dropped below, so it always matches the
                // schedule's place in getSchedules.
                t.getJobDataMap().put(DATA_SCHEDULE, i++);
                // A trigger with no fire time after now is left out, since Quartz refuses triggers
                // that will never fire.
                if (trigger.getFireTimeAfter(new java.util.Date()) != null)
                    triggers.add(trigger);
            }
            // With every trigger left out, the job stays unscheduled after the delete above; true
            // replaces any existing job or trigger with the same key.
            if (!triggers.isEmpty())
                scheduler.scheduleJob(detail, triggers, true);
        }
        catch (SchedulerException | RuntimeException e)
        {
            // Runtime errors from a schedule's trigger are caught as well, so one bad job does not
            // stop the others from being scheduled in startScheduler.
            Localise.logError(logger, e, "Could not schedule %1$s - %2$s", job.getName(), e.getMessage());
        }
    }

    private synchronized void unschedule(Name name)
    {
        try
        {
            if (scheduler != null)
                scheduler.deleteJob(new JobKey(name.toString()));
        }
        catch (SchedulerException e)
        {
            Localise.logWarn(logger, "Could not unschedule %1$s - %2$s", name, e.getMessage());
        }
    }

    /** True if this member owns the job's key, and so runs the job. */
    public boolean isLocal(Name name)
    {
        // The job name is the partition key; while a partition has no owner, no member counts the
        // job as local.
        Member owner = hazelcast.getPartitionService().getPartition(name).getOwner();
        return owner != null && owner.localMember();
    }

    /**
     * Runs an action of a job on the member that owns it (here or elsewhere), after the job's
     * mode. A run triggered by another job's status passes that status.
     */
    public void execute(Name name, Job.Action action, Trigger trigger, Status triggerStatus)
    {
        execute(name, action, trigger, triggerStatus, false);
    }

    /** As execute, and with force a start runs whatever the job's mode. */
    public void execute(Name name, Job.Action action, Trigger trigger, Status triggerStatus, boolean force)
    {
        // A job owned elsewhere is sent to the owner through the "melrelix.jobs" executor as a
        // RunTask, which calls run there.
        if (isLocal(name))
            run(name, action, trigger, triggerStatus, force);
        else
            hazelcast.getExecutorService("melrelix.jobs").executeOnKeyOwner(new RunTask(name, action, trigger, triggerStatus, force), name);
    }

    private void run(Name name, Job.Action action, Trigger trigger, Status triggerStatus)
    {
        run(name, action, trigger, triggerStatus, false);
    }

    private void run(Name name, Job.Action action, Trigger trigger, Status triggerStatus, boolean force)
    {
        Job job = jobs.get(name);
        if (job == null)
        {
            Localise.logWarn(logger, "No job %1$s to %2$s", name, action);
            return;
        }
        JobStatusManager statuses = JobStatusManager.getInstance(hazelcast);
        long now = System.currentTimeMillis();
        // Only an unforced START looks at the job's mode; any other action, or a forced start, is
        // treated as ENABLED.
        Job.Mode mode = action == Job.Action.START && !force ? JobModeManager.getInstance(hazelcast).getMode(job) : Job.Mode.ENABLED;

        if (mode == Job.Mode.DISABLED)
        {
            Localise.logDebug(logger, "Job %1$s is disabled", name);
            return;
        }
        // The start time is recorded before the bypass check, so a bypassed start also counts as
        // the last run for conditions.
        if (action == Job.Action.START)
            lastRuns.set(name, now);
        if (mode == Job.Mode.BYPASS)
        {
            Localise.logInfo(logger, "Job %1$s bypassed (%2$s)", name, trigger);
            statuses.setStatus(new Status(name, Job.Mode.BYPASS).setTrigger(trigger));
            return;
        }
        Localise.logInfo(logger, "Job %1$s %2$s (%3$s)", name, action, trigger);
        // The counter is named by the prefix and the local date, and only starts that really run
        // add to it.
        if (action == Job.Action.START)
            hazelcast.getAtomicLong(EXECUTIONS_NAME + LocalDate.now()).incrementAndGet();
        // A job runs with the properties of its groups too; its own (UNSET ones included) win.
        for (Property property : PropertyValidator.getInstance(hazelcast).getProperties(name.getGroup(), true))
            if (property.getType() != Property.Type.UNSET && job.getProperty(property.getName()) == null)
                job.setProperty(property);
        job.setHazelcast(hazelcast);
        // Statuses the job reports without a trigger are stamped with this run's trigger before
        // they are stored.
        job.setStatusListener(status ->
        {
            if (!status.hasTrigger()) status.setTrigger(trigger);
            statuses.setStatus(status);
        });
        try
        {
            job.execute(action, now, trigger, triggerStatus);
        }
        catch (RuntimeException e)
        {
            // A runtime failure becomes an error status for the job rather than reaching the
            // caller.
            Localise.logError(logger, e, "Job %1$s failed - %2$s", name, e.getMessage());
            statuses.setStatus(new Status(name, e).setTrigger(trigger));
        }
    }

    /** Called on every member with each new latest status: starts the local jobs it lets run. */
    void statusChanged(Status status)
    {
        Name changed = status.getName();
        long now = System.currentTimeMillis();
        JobStatusManager statuses = JobStatusManager.getInstance(hazelcast);

        for (Map.Entry<Name, List<Condition>> entry : conditions.entrySet())
        {
            Name name = entry.getKey();
            List<Condition> jobConditions = entry.getValue();
            // A job is never triggered by its own status, and only the member owning a job checks
            // it, so one status starts it at most once.
            if (name.equals(changed) || !isLocal(name) || jobConditions.stream().noneMatch(c -> c.matches(status)))
                continue;
            // Nothing starts again while it runs.
            Status last = statuses.getLastStatus(name);
            if (last != null && last.isActive())
                continue;
            List<Status> inputs = new ArrayList<>();
            // The inputs are every stored status whose job any of the conditions refers to, not
            // only the status that just changed.
            for (Status s : statuses.getStatuses())
                if (jobConditions.stream().anyMatch(c -> c.matchesJob(s.getName())))
                    inputs.add(s);
            Long lastRun = lastRuns.get(name);
            // One millisecond after the last start is passed as the lower time bound, or 0 if the
            // job never started; run is called directly because the job is local, and its mode
            // still applies.
            if (Condition.areMet(jobConditions, inputs, now, lastRun != null ? lastRun + 1 : 0))
                run(name, Job.Action.START, new Trigger(changed), status);
        }
    }

    private void setConditions(Job job)
    {
        // Jobs without conditions, or disabled ones, are removed so statusChanged never considers
        // them; others keep a copy of their list.
        if (job.getConditions().isEmpty() || job.isDisabled())
            conditions.remove(job.getName());
        else
            conditions.put(job.getName(), new ArrayList<>(job.getConditions()));
    }

    /** A schedule of a job fires: the job runs if this member owns it. */
    public static class ScheduleFire implements org.quartz.Job
    {
        @Override
        public void execute(JobExecutionContext context)
        {
            try
            {
                JobManager manager = (JobManager) context.getScheduler().getContext().get(CONTEXT_KEY);
                Name name = Name.parse(context.getMergedJobDataMap().getString(DATA_NAME));
                if (!manager.isLocal(name))
                    return;
                Job job = manager.jobs.get(name);
                if (job == null)
                    return;
                // If the job's schedules changed and the index is out of range, the run falls back
                // to START with an empty schedule description.
                int index = context.getTrigger().getJobDataMap().getInt(DATA_SCHEDULE);
                List<Schedule> schedules = new ArrayList<>(job.getSchedules());
                Schedule schedule = index < schedules.size() ? schedules.get(index) : null;
                manager.run(name, schedule != null ? schedule.getAction() : Job.Action.START,
                    new Trigger(Trigger.Type.SCHEDULE, schedule != null ? schedule.toString() : ""), null);
            }
            catch (SchedulerException | RuntimeException e)
            {
                Localise.logError(logger, e, "Scheduled run failed - %1$s", e.getMessage());
            }
        }
    }

    /** Runs an action on the member owning the job. */
    private static class RunTask implements Runnable, Serializable, HazelcastInstanceAware
    {
        private static final long serialVersionUID = 1L;
        private final Name name;
        private final Job.Action action;
        private final Trigger trigger;
        /**
         * The trigger status travels as protobuf bytes and is decoded on the member that runs the
         * task.
         */
        private final byte[] triggerStatus;
        private final boolean force;
        /**
         * Not sent with the task; Hazelcast sets it on the receiving member through
         * setHazelcastInstance before run is called.
         */
        private transient HazelcastInstance hazelcast;

        RunTask(Name name, Job.Action action, Trigger trigger, Status triggerStatus, boolean force)
        {
            this.force = force;
            this.name = name;
            this.action = action;
            this.trigger = trigger;
            this.triggerStatus = triggerStatus != null ? triggerStatus.toProto().build().toByteArray() : null;
        }

        @Override
        public void setHazelcastInstance(HazelcastInstance hazelcast)
        {
            this.hazelcast = hazelcast;
        }

        @Override
        public void run()
        {
            try
            {
                Status status = triggerStatus != null ? new Status().fromProto(triggerStatus) : null;
                JobManager.getInstance(hazelcast).run(name, action, trigger, status, force);
            }
            catch (InvalidProtocolBufferException e)
            {
                // Bytes that cannot be decoded are logged, and the job does not run.
                Localise.logError(logger, "Invalid trigger status - %1$s", e.getMessage());
            }
        }
    }

    /** Keeps this member's scheduler in step with the job map. */
    private class JobListener implements EntryAddedListener<Name, Job>, EntryUpdatedListener<Name, Job>, EntryRemovedListener<Name, Job>
    {
        @Override
        public void entryAdded(EntryEvent<Name, Job> event)
        {
            setConditions(event.getValue());
            schedule(event.getValue());
        }

        @Override
        public void entryUpdated(EntryEvent<Name, Job> event)
        {
            setConditions(event.getValue());
            schedule(event.getValue());
        }

        @Override
        public void entryRemoved(EntryEvent<Name, Job> event)
        {
            conditions.remove(event.getKey());
            unschedule(event.getKey());
        }
    }
}
