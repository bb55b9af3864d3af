package com.melrelix.core.job;

import com.melrelix.core.Name;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

/**
 * The effective mode of a job: a group whose :job-mode is not enabled overrides the mode of every
 * job below it (the outermost such group wins); otherwise the job's own mode. The inputs live in
 * the cluster map {@link #MAP_NAME} (job or group name to mode name), kept by the server.
 */
public class JobModeValidator
{
    public static final String MAP_NAME = "melrelix.job.mode";
    private static final Map<HazelcastInstance, JobModeValidator> instances = new WeakHashMap<>();

    private final IMap<Name, String> modes;

    /** A mode, and the group it is inherited from (null when it is the job's own). */
    public static class ModeInfo
    {
        private final Job.Mode mode;
        private final Name group;

        public ModeInfo(Job.Mode mode, Name group) { this.mode = mode; this.group = group; }
        public Job.Mode getMode() { return mode; }
        public Name getGroup() { return group; }
    }

    private JobModeValidator(HazelcastInstance hazelcast)
    {
        modes = getModeMap(hazelcast);
    }

    public static synchronized JobModeValidator getInstance(HazelcastInstance hazelcast)
    {
        return instances.computeIfAbsent(hazelcast, JobModeValidator::new);
    }

    public static IMap<Name, String> getModeMap(HazelcastInstance hazelcast)
    {
        return hazelcast.getMap(MAP_NAME);
    }

    /** The effective mode of a job, or null if neither it nor its groups have one. */
    public ModeInfo getMode(Name name)
    {
        return getMode(name, modes);
    }

    static ModeInfo getMode(Name name, Map<Name, String> modes)
    {
        ModeInfo inherited = null;
        for (Name group = name.getGroup(); group != null; group = group.isRoot() ? null : group.getGroup())
        {
            Job.Mode mode = parse(modes.get(group));
            if (mode != null && mode != Job.Mode.ENABLED) inherited = new ModeInfo(mode, group);
        }
        if (inherited != null) return inherited;
        Job.Mode mode = parse(modes.get(name));
        return mode != null ? new ModeInfo(mode, null) : null;
    }

    private static Job.Mode parse(String value)
    {
        try
        {
            return value != null ? Job.Mode.valueOf(value.toUpperCase()) : null;
        }
        catch (IllegalArgumentException e)
        {
            return null;
        }
    }

    /** Calls the listener with the job or group name whenever a mode changes. */
    public void addActionListener(Consumer<Name> listener)
    {
        modes.addEntryListener(new Listener(listener), false);
    }

    private static class Listener implements EntryAddedListener<Name, String>, EntryUpdatedListener<Name, String>, EntryRemovedListener<Name, String>
    {
        private final Consumer<Name> listener;

        Listener(Consumer<Name> listener) { this.listener = listener; }
        @Override
        public void entryAdded(EntryEvent<Name, String> event) { listener.accept(event.getKey()); }
        @Override
        public void entryUpdated(EntryEvent<Name, String> event) { listener.accept(event.getKey()); }
        @Override
        public void entryRemoved(EntryEvent<Name, String> event) { listener.accept(event.getKey()); }
    }
}
