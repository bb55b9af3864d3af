package com.melrelix.server;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.core.security.ACL;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.util.HashMap;
import java.util.Map;

/**
 * The cluster's shared data: jobs, calendars and ACLs, held in Hazelcast maps so that every member
 * sees the same. One per Hazelcast instance.
 */
public class DataManager
{
    private static final Map<String, DataManager> managers = new HashMap<>();

    private final IMap<Name, Job> jobs;
    private final IMap<Name, Calendar> calendars;
    private final MultiMap<Name, Name> calendarGroups;
    private final MultiMap<Name, ACL> acls;

    public static synchronized DataManager getInstance(HazelcastInstance hazelcast)
    {
        return managers.computeIfAbsent(hazelcast.getName(), k -> new DataManager(hazelcast));
    }

    private DataManager(HazelcastInstance hazelcast)
    {
        this.jobs = hazelcast.getMap("jobs");
        this.calendars = hazelcast.getMap("calendars");
        this.calendarGroups = hazelcast.getMultiMap("calendar.groups");
        this.acls = Hazelcast.getACLMap(hazelcast);
    }

    /** The jobs by name. */
    public IMap<Name, Job> getJobs()
    {
        return this.jobs;
    }

    public Job getJob(Name name)
    {
        return this.jobs.get(name);
    }

    /** The ACLs of each name, one per user role. */
    public MultiMap<Name, ACL> getACLs()
    {
        return this.acls;
    }

    /**
     * Sets the ACL of a name and user role, replacing the one it had.
     *
     * @return True if the ACLs changed.
     */
    public boolean addACL(ACL acl)
    {
        for (ACL old : this.acls.get(acl.getName()))
            if (old.compareTo(acl) == 0)
            {
                if (old.equals(acl))
                    return false;
                this.acls.remove(old.getName(), old);
            }
        return this.acls.put(acl.getName(), acl);
    }

    /**
     * Removes the ACL of a name and user role.
     *
     * @return True if it was there.
     */
    public boolean removeACL(ACL acl)
    {
        boolean removed = false;

        for (ACL old : this.acls.get(acl.getName()))
            if (old.compareTo(acl) == 0)
                removed |= this.acls.remove(old.getName(), old);
        return removed;
    }

    public Calendar getCalendar(Name name)
    {
        return this.calendars.get(name);
    }

    /** The calendars by name. */
    public IMap<Name, Calendar> getCalendars()
    {
        return this.calendars;
    }

    /** The names of the calendars in each group. */
    public MultiMap<Name, Name> getCalendarGroups()
    {
        return this.calendarGroups;
    }

    public void addCalendar(Calendar calendar)
    {
        Name name = calendar.getName();

        this.calendars.put(name, calendar);
        this.calendarGroups.put(name.getGroup() != null ? name.getGroup() : Name.ROOT, name);
    }

    public Calendar removeCalendar(Name name)
    {
        this.calendarGroups.remove(name.getGroup() != null ? name.getGroup() : Name.ROOT, name);
        return this.calendars.remove(name);
    }
}
