package com.melrelix.messaging;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.core.Service;
import com.melrelix.core.ServiceStatus;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.calendar.ICalendarInstance;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.message.Announcement;
import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.JobExecute;
import com.melrelix.messaging.message.PersistUpdate;
import com.melrelix.messaging.message.PropertyList;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.ILock;
import com.hazelcast.core.IMap;
import com.hazelcast.core.IQueue;
import com.hazelcast.core.ITopic;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.MultiMap;

import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.logging.log4j.Logger;

/**
 * The names and types of the distributed maps, queues, topics and locks the programs share.
 */
public class Hazelcast
{
    /** The default cluster host: this machine. */
    public static final String DEFAULT_HOST = "localhost";
    /** The default cluster port. */
    public static final int DEFAULT_PORT = 5701;

    private Hazelcast()
    {
    }

    /** Cached answers of ACLManager.canTrigger, keyed "source;target". */
    public static IMap<String, Boolean> getACLTriggerPermissionMap(HazelcastInstance h)
    {
        return h.getMap("acl.trigger.permissions");
    }

    /** The ACLs of each name, one per user role. */
    public static MultiMap<Name, ACL> getACLMap(HazelcastInstance h)
    {
        return h.getMultiMap("acls");
    }

    /** The host ACLs, keyed by user role. */
    public static IMap<String, HostACL> getHostACLMap(HazelcastInstance h)
    {
        return h.getMap("acls.host");
    }

    /** The protected hosts and users. */
    public static MultiMap<Protected.Type, Protected> getProtectedMap(HazelcastInstance h)
    {
        return h.getMultiMap("acls.protected");
    }

    /** The properties of each group. */
    public static IMap<Name, PropertyList> getPropertyMap(HazelcastInstance h)
    {
        return h.getMap("properties");
    }

    public static IMap<InetSocketAddress, String> getPersistMemberNameMap(HazelcastInstance h)
    {
        return h.getMap("persist.member.names");
    }

    public static IMap<String, String> getPersistMemberRepositoryMap(HazelcastInstance h)
    {
        return h.getMap("persist.member.repositories");
    }

    public static ILock getPersistMembersLock(HazelcastInstance h)
    {
        return h.getLock("persist.members.lock");
    }

    public static ITopic<PersistUpdate> getPersistUpdatesTopic(HazelcastInstance h)
    {
        return h.getTopic("persist.updates");
    }

    /** The calendar instances of the jobs, by calendar name. */
    public static MultiMap<Name, CalendarInstance> getCalendarInstanceMap(HazelcastInstance h)
    {
        return h.getMultiMap("calendar.instances");
    }

    /** The jobs using each calendar. */
    public static MultiMap<Name, Name> getCalendarJobMap(HazelcastInstance h)
    {
        return h.getMultiMap("calendar.jobs");
    }

    public static IMap<URI, ICalendarData> getICalendarMap(HazelcastInstance h)
    {
        return h.getMap("icalendars");
    }

    /** The iCalendar instances, one per URI and time zone. */
    public static MultiMap<URI, ICalendarInstance> getICalendarInstanceMap(HazelcastInstance h)
    {
        return h.getMultiMap("icalendar.instances");
    }

    /** The calendars using each iCalendar. */
    public static MultiMap<URI, Name> getICalendarCalendarMap(HazelcastInstance h)
    {
        return h.getMultiMap("icalendar.calendars");
    }

    /** The agent each job runs on, by job name. */
    public static IMap<Name, String> getJobAgentMap(HazelcastInstance h)
    {
        return h.getMap("agent.jobs");
    }

    /** The connected agents, by agent name (its lower-cased host name). */
    public static IMap<String, Connection> getAgentMap(HazelcastInstance h)
    {
        return h.getMap("agents");
    }

    /** The connected clients, by client id. */
    public static IMap<String, Connection> getConnectionMap(HazelcastInstance h)
    {
        return h.getMap("connections");
    }

    /** The queue of the jobs run over ssh by any agent. */
    public static IQueue<JobExecute> getAgentSshCommandQueue(HazelcastInstance h)
    {
        return h.getQueue("agent.commands.ssh");
    }

    /** The queue of an agent. */
    public static IQueue<JobExecute> getAgentCommandQueue(HazelcastInstance h, String agentName)
    {
        return h.getQueue("agent.commands." + agentName);
    }

    /** Per-user data as JSON text, by user name. */
    public static IMap<String, Object> getUserCache(HazelcastInstance h)
    {
        return h.getMap("user.cache");
    }

    public static ITopic<Announcement> getAnnouncementTopic(HazelcastInstance h)
    {
        return h.getTopic("announcements");
    }

    public static IMap<Service.Type, ServiceStatus> getServiceStatusMap(HazelcastInstance h)
    {
        return h.getMap("service.statuses");
    }

    /**
     * An entry listener that logs every event; subclasses override the events they handle.
     */
    public abstract static class AbstractEntryListener<K, V> implements EntryListener<K, V>
    {
        protected final Logger logger;

        protected AbstractEntryListener(Logger logger)
        {
            this.logger = logger;
        }

        @Override
        public void entryAdded(EntryEvent<K, V> event)
        {
            Localise.logDebug(logger, "Map %1$s entry %2$s added", event.getName(), event.getKey());
        }

        @Override
        public void entryRemoved(EntryEvent<K, V> event)
        {
            Localise.logDebug(logger, "Map %1$s entry %2$s removed", event.getName(), event.getKey());
        }

        @Override
        public void entryUpdated(EntryEvent<K, V> event)
        {
            Localise.logDebug(logger, "Map %1$s entry %2$s updated", event.getName(), event.getKey());
        }

        @Override
        public void entryEvicted(EntryEvent<K, V> event)
        {
            Localise.logWarn(logger, "Map %1$s entry %2$s evicted", event.getName(), event.getKey());
        }

        @Override
        public void mapCleared(MapEvent event)
        {
            Localise.logWarn(logger, "Map %1$s cleared", event.getName());
        }

        @Override
        public void mapEvicted(MapEvent event)
        {
            Localise.logWarn(logger, "Map %1$s evicted", event.getName());
        }
    }
}
