package com.melrelix.core.job;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Whether starting or killing a job must be confirmed: the :job-confirm value of the nearest
 * group (or the name itself) that sets one. The values live in the cluster map
 * {@link #MAP_NAME} (group name to "enabled"/"disabled"), kept by the server.
 */
public class JobConfirmValidator
{
    public static final String MAP_NAME = "melrelix.job.confirm";
    private static final Map<HazelcastInstance, JobConfirmValidator> instances = new WeakHashMap<>();

    private final IMap<Name, String> confirms;

    private JobConfirmValidator(HazelcastInstance hazelcast)
    {
        confirms = getConfirmMap(hazelcast);
    }

    public static synchronized JobConfirmValidator getInstance(HazelcastInstance hazelcast)
    {
        return instances.computeIfAbsent(hazelcast, JobConfirmValidator::new);
    }

    public static IMap<Name, String> getConfirmMap(HazelcastInstance hazelcast)
    {
        return hazelcast.getMap(MAP_NAME);
    }

    /** A message saying where confirmation is required, or null if it is not. */
    public String getJobConfirmMessage(Name name)
    {
        for (Name n = name; n != null; n = n.isRoot() ? null : n.getGroup())
        {
            String value = confirms.get(n);
            if (value != null)
                return value.equalsIgnoreCase("enabled") ? Localise.format("Confirmation required by %1$s", n) : null;
        }
        return null;
    }
}
