package com.melrelix.server;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobModeValidator;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the cluster map that {@link JobModeValidator} reads: the mode of each job, and of each
 * group whose :job-mode property sets one. While active, a job's new mode also shows on its
 * latest status.
 */
public class JobModeManager
{
    private static final Map<String, JobModeManager> instances = new HashMap<>();

    private final HazelcastInstance hazelcast;
    private final IMap<Name, String> modes;
    private volatile boolean active = true;

    private JobModeManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        this.modes = JobModeValidator.getModeMap(hazelcast);
    }

    public static synchronized JobModeManager getInstance(HazelcastInstance hazelcast)
    {
        return instances.computeIfAbsent(hazelcast.getName(), k -> new JobModeManager(hazelcast));
    }

    public JobModeManager setActive(boolean active)
    {
        this.active = active;
        return this;
    }

    /** Sets the mode of a job or group (null removes it); true if it changed. */
    public boolean setMode(Name name, Job.Mode mode)
    {
        String old = mode != null ? modes.put(name, mode.name()) : modes.remove(name);
        boolean changed = mode == null ? old != null : !mode.name().equals(old);

        if (changed && active && mode != null && !name.isRoot())
            JobStatusManager.getInstance(hazelcast).setMode(name, mode);
        return changed;
    }

    /** The mode a job runs in: that of the outermost group not enabled, else its own. */
    public Job.Mode getMode(Job job)
    {
        JobModeValidator.ModeInfo info = JobModeValidator.getInstance(hazelcast).getMode(job.getName());
        return info != null ? info.getMode() : job.getMode();
    }
}
