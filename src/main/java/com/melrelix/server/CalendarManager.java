package com.melrelix.server;

import com.melrelix.core.BlissUtils;
import com.melrelix.core.CollectionUtils;
import com.melrelix.core.Filter;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.StringUtils;
import com.melrelix.core.calendar.CalendarInstance;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.calendar.ICalendarInstance;
import com.melrelix.core.job.Job;
import com.melrelix.core.schedule.CalendarScheduleBuilder;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.calendar.Calendar;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MultiMap;

import java.io.Serializable;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import net.fortuna.ical4j.model.CalendarException;

import org.apache.logging.log4j.Logger;

/**
 * Distributed calendar management. 
 */
public class CalendarManager implements Persist.Listener {

    private static final Logger logger = LogUtils.getLogger (CalendarManager.class);

    public static class CalendarInUseException extends Exception {
        private static final long serialVersionUID = 1L;

        public CalendarInUseException (Name name) {
            super (Localise.format ("Calendar %s is in use", name));
        }
    }

    public static class NoSuchICalendarException extends Exception {
        private static final long serialVersionUID = 1L;

        public NoSuchICalendarException (URI uri) {
            super (Localise.format ("No such icalendar: %s", uri));
        }
    }

    public static class ICalendarInUseException extends Exception {
        private static final long serialVersionUID = 1L;

        public ICalendarInUseException (URI uri) {
            super (Localise.format ("Icalendar %s is in use", uri));
        }
    }

    private static Map<String,CalendarManager> managers = new HashMap<String,CalendarManager>();

    /**
     * One manager per Hazelcast instance name. Tasks run by the executor call this on the
     * receiving member to reach that member's maps. Synchronized because the registry is a plain
     * HashMap.
     */
    public static synchronized CalendarManager getInstance (HazelcastInstance hazelcast) {
        String name = hazelcast.getName();
        CalendarManager manager = managers.get (name);
        if (manager == null) {
            manager = new CalendarManager (hazelcast);
            managers.put (name, manager);
        }
        return manager;
    }


    private HazelcastInstance hazelcast;
    private DataManager data;
    private PersistManager persistManager;
    private MultiMap<Name,CalendarInstance> calendarInstances;
    private MultiMap<Name,Name> calendarJobs;
    private IMap<URI,ICalendarData> icalendars;
    private MultiMap<URI,ICalendarInstance> icalendarInstances;
    private MultiMap<URI,Name> icalendarCalendars;

    /**
     * Private constructor.
     * @param hazelcast the hazelcast instance
     */
    private CalendarManager (HazelcastInstance hazelcast) {
        this.hazelcast = hazelcast;
        this.data = DataManager.getInstance (hazelcast);
        this.persistManager = PersistManager.getInstance (hazelcast);
        this.calendarInstances = Hazelcast.getCalendarInstanceMap (hazelcast);
        this.calendarJobs = Hazelcast.getCalendarJobMap (hazelcast);
        this.icalendars = Hazelcast.getICalendarMap (hazelcast);
        this.icalendarInstances = Hazelcast.getICalendarInstanceMap (hazelcast);
        // Registered as a local listener, so it fires only on the member that owns the changed
        // URI. Each change is then applied to instances and calendars once, not once per member.
        this.icalendars.addLocalEntryListener (new ICalendarUpdateListener (logger));
        this.icalendarCalendars = Hazelcast.getICalendarCalendarMap (hazelcast);
        initInternalCalendars();
        // Calendar schedules fire at the events of their job's calendar instance.
        CalendarScheduleBuilder.setResolver (job -> {
            CalendarInstance instance = getCalendarInstance (job);
            return instance == null ? null : (from, to) -> {
                try {
                    return instance.getEvents (from, to);
                } catch (CalendarException e) {
                    Localise.logWarn (logger, "Could not read calendar %1$s - %2$s", instance.getName(), e.getMessage());
                    return Collections.emptyList();
                }
            };
        });
    }

    private void initInternalCalendars() {
        for (ICalendarData icalendar : new ICalendarData[]{ ICalendarData.DAILY,
                                                            ICalendarData.WEEKDAY,
                                                            ICalendarData.WEEKEND }) {
            initInternalCalendar (icalendar, null);
        }
        for (ICalendarData icalendar : new ICalendarData[]{ ICalendarData.JANUARY,
                ICalendarData.FEBRUARY,
                ICalendarData.MARCH,
                ICalendarData.APRIL,
                ICalendarData.MAY,
                ICalendarData.JUNE,
                ICalendarData.JULY,
                ICalendarData.AUGUST,
                ICalendarData.SEPTEMBER,
                ICalendarData.OCTOBER,
                ICalendarData.NOVEMBER,
                ICalendarData.DECEMBER }) {
            initInternalCalendar (icalendar, Localise.format ("month"));
            
        }
    }
    
    private void initInternalCalendar (ICalendarData icalendar, String group) {
        // putIfAbsent keeps an entry already in the cluster map, for example one created by
        // another member. The calendar below is still re-added every time.
        icalendars.putIfAbsent (icalendar.getURI(), icalendar);
        Name name = Name.parse (BlissUtils.CALENDAR_DIR,
                                StringUtils.isNullOrEmpty (group) ? icalendar.getName() : String.format ("%s/%s", group, Localise.format (icalendar.getName())));
        Calendar calendar = new Calendar (name, icalendar.getDescription());
        calendar.addInclusiveCalendar (icalendar.getURI());
        calendar.setLastUpdated (icalendar.getLastModified());
        data.addCalendar (calendar);
    }

    /**
     * Add or update a calendar.
     * @param calendar the calendar
     * @throws CalendarException on error
     * @throws NoSuchICalendarException unknown icalendar
     */
    public void setCalendar (Calendar calendar) throws CalendarException, NoSuchICalendarException {
        Name name = calendar.getName();
        Calendar currentCalendar = data.getCalendar (name);
        // Ends as the latest lastModified of the referenced icalendars, e.g. 100 and 250 give 250.
        // An empty URI set leaves 0.
        long lastUpdated = 0;
        Set<URI> uris = calendar.getCalendars();
        for (URI uri : uris) {
            // create=true adds and persists an unknown URI. Null comes back only when storing it
            // in the map failed.
            ICalendarData icalendar = getICalendar (uri, true);
            if (icalendar != null) {
                icalendarCalendars.put (uri, name);
                if (icalendar.getLastModified() > lastUpdated) {
                    lastUpdated = icalendar.getLastModified();
                }
            } else {
                Localise.logError (logger, "Unexpected exception getting iCalendar %1$s whilst setting calendar %2$s", uri.toString(), name.toString());
                throw new NoSuchICalendarException (uri);
            }
        }
        calendar.setLastUpdated (lastUpdated);
        // Stale references are dropped only after every new URI was resolved. Only URIs absent
        // from the new definition lose this calendar's name.
        if (currentCalendar != null) {
            for (URI uri : currentCalendar.getCalendars()) {
                if (!uris.contains (uri)) {
                    icalendarCalendars.remove (uri, name);
                }
            }
        }
        data.addCalendar (calendar);
        // Per-job instances built from the previous definition are built again when next asked.
        calendarInstances.remove (name);
    }
    
    /**
     * Delete a calendar.
     * @param name the name of the calendar
     * @return the calendar, or null if did not exist
     * @throws CalendarInUseException if any jobs reference the calendar
     */
    public Calendar deleteCalendar (Name name) throws CalendarInUseException {
        Calendar calendar = data.getCalendar (name);
        if (calendar == null) {
            return null;
        } else if (calendarJobs.containsKey (name)) {
            throw new CalendarInUseException (name);
        } else {
            for (URI uri : (Set<URI>) CollectionUtils.join (new Collection[] {calendar.getInclusiveCalendars(), calendar.getExclusiveCalendars()})) {
                icalendarCalendars.remove (uri, name);
                // Timezone instances of an icalendar are discarded once no calendar references it
                // any more.
                if (!icalendarCalendars.containsKey (uri)) {
                    icalendarInstances.remove (uri);
                }
            }
            // Removes every per-job instance built for this calendar.
            calendarInstances.remove (name);
            data.removeCalendar (name);
            return calendar;
        }
    }
    
    /**
     * Get all calendars.
     * @return the calendars
     */
    public Collection<Calendar> getCalendars() {
        return Collections.unmodifiableCollection (data.getCalendars().values());
    }

    /**
     * Get the calendars in the specified group.
     * @return the calendars
     */
    public Set<Calendar> getCalendars (Name group) {
        // Sorted by Calendar's natural ordering. Entries that compare equal collapse into one.
        Set<Calendar> set = new TreeSet<Calendar>();
        for (Name name : data.getCalendarGroups().get (group)) {
            set.add (data.getCalendar (name));
        }
        return set;
    }
    
    /**
     * Get the calendars matched by the filter.
     * @return the calendars
     */
    public Set<Calendar> getCalendars (Filter filter) {
        Set<Calendar> set = new TreeSet<Calendar>();
        Map<Name,Calendar> calendars = data.getCalendars();
        for (Name name : calendars.keySet()) {
            // A null filter matches every calendar.
            if (filter == null || filter.matches (name)) {
                set.add (calendars.get (name));
            }
        }
        return set;
    }
    
    /**
     * Get the number of calendars.
     * @return the calendar count
     */
    public int getCalendarCount() {
        return data.getCalendars().size();
    }
    
    /**
     * Get the names of the immediate children in the specified group.
     * @param group the group name
     * @return the names
     */
    public Collection<Name> getChildren (Name group) {
        return Collections.unmodifiableCollection (data.getCalendarGroups().get (group));
    }

    /**
     * Get the calendar instance for the specified job, creating it if necessary.
     * @param job the job
     * @return the calendar instance, or null if a nonexistent or invalid calendar
     */
    public CalendarInstance getCalendarInstance (Job job) {
        Name calendarName = job.getCalendar();
        // Each missing prerequisite is logged and gives null rather than an exception.
        if (calendarName == null) {
            Localise.logError (logger, "Job %1$s does not have a calendar", job.getName().toString());
            return null;
        }
        Calendar calendar = data.getCalendar (job.getCalendar());
        if (calendar == null) {
            Localise.logError (logger, "Calendar %1$s does not exist", calendarName.toString());
            return null;
        }
        TimeZone timeZone = job.getTimeZone();
        if (timeZone == null) {
            Localise.logError (logger, "Job %1$s does not have a timezone", job.getName().toString());
            return null;
        }
        // One instance per instance name derived from the job. An existing one under this calendar
        // is reused rather than rebuilt.
        String calendarInstanceName = CalendarInstance.getInstanceName (job);
        CalendarInstance calendarInstance = null;
        for (CalendarInstance c : calendarInstances.get (calendarName)) {
            if (c.getName().equals (calendarInstanceName)) {
                calendarInstance = c;
                break;
            }
        }
        if (calendarInstance == null) {
            calendarInstance = new CalendarInstance (calendarInstanceName);
            for (URI uri : calendar.getInclusiveCalendars()) {
                calendarInstance.addInclusiveCalendar (getICalendarInstance (uri, timeZone));
            }
            for (URI uri : calendar.getExclusiveCalendars()) {
                calendarInstance.addExclusiveCalendar (getICalendarInstance (uri, timeZone));
            }
            // Stored only when newly built, so later jobs with the same instance name share it.
            calendarInstances.put (calendarName, calendarInstance);
        }
        return calendarInstance;
    }
    
    /**
     * Instances are shared per URI and timezone. The first one whose timezone equals the requested
     * one is returned.
     */
    private ICalendarInstance getICalendarInstance (URI uri, TimeZone timeZone) {
        ICalendarInstance icalendarInstance = null;
        for (ICalendarInstance c : icalendarInstances.get (uri)) {
            if (c.getTimeZone().equals (timeZone)) {
                icalendarInstance = c;
                break;
            }
        }
        if (icalendarInstance == null) {
            icalendarInstance = new ICalendarInstance (icalendars.get (uri), timeZone);
            icalendarInstances.put (uri, icalendarInstance);
        }
        return icalendarInstance;
    }
    
    /**
     * Get a calendar definition.
     * @param name the name of the calendar
     * @return the calendar, or null if not found
     */
    public Calendar getCalendar (Name name) {
        return data.getCalendar (name);
    }
    
    /**
     * Determine whether a calendar exists.
     * @param name the name
     * @return true if it exists
     */
    public boolean isCalendar (Name name) {
        return data.getCalendars().containsKey (name);
    }
    
    /**
     * Update the icalendars for a calendar.
     * @param name the calendar name
     */
    public void updateCalendar (Name name) {
        Calendar calendar = data.getCalendar (name);
        if (calendar == null) {
            return;
        }
        updateICalendars (CollectionUtils.join (new Collection[]{calendar.getInclusiveCalendars(), calendar.getExclusiveCalendars()}));
    }
    
    /**
     * Add a job that references a calendar.
     * @param job the job
     */
    public void addCalendarJob (Job job) {
        calendarJobs.put (job.getCalendar(), job.getName());
    }
    
    /**
     * Remove the job that references a calendar.
     * @param job the job
     */
    public void deleteCalendarJob (Job job) {
        calendarJobs.remove (job.getCalendar(), job.getName());
    }
    
    /**
     * Get the jobs that use the specified calendar.
     * @param name the name of the calendar
     * @return the names of the jobs
     */
    public Collection<Name> getCalendarJobs (Name name) {
        return calendarJobs.get (name);
    }
    
    /**
     * Determine whether any jobs use the specified calendar.
     * @param name the calendar name
     * @return true if any jobs use the calendar
     */
    public boolean hasCalendarJobs (Name name) {
        return calendarJobs.containsKey (name);
    }

    /**
     * Delete an iCalendar.
     * @param uri the uri
     * @throws NoSuchICalendarException unknown icalendar
     * @throws ICalendarInUseException icalendar is referenced by calendars
     * @return the deleted icalendar
     */
    public ICalendarData deleteICalendar (URI uri) throws NoSuchICalendarException, ICalendarInUseException {
        ICalendarData icalendar = icalendars.get (uri);
        if (icalendar == null) {
            throw new NoSuchICalendarException (uri);
        } else if (icalendarCalendars.containsKey (uri)) {
            throw new ICalendarInUseException (uri);
        } else {
            // Instances and the map entry go before the persisted copy is removed.
            icalendarInstances.remove (uri);
            icalendars.remove (uri);
            persistManager.remove (icalendar.getPersistName(), icalendar, null, 0);
            return icalendar;
        }
    }
    
    /**
     * Get a iCalendar.
     * @param uri the source of the iCalendar
     * @return the iCalendar or null if not found
     * @throws CalendarException invalid iCalendar
     */
    public ICalendarData getICalendar (URI uri) throws CalendarException {
        return getICalendar (uri, false);
    }

    /**
     * Get a iCalendar.
     * @param uri the source of the iCalendar
     * @param create true to create if it does not exist
     * @return the iCalendar, or null if not found or it could not be stored
     * @throws CalendarException invalid iCalendar
     */
    public ICalendarData getICalendar (URI uri, boolean create) throws CalendarException {
        ICalendarData icalendar = icalendars.get (uri);
        if (icalendar == null && create) {
            icalendar = new ICalendarData (uri);
            try {
                // If the put fails, nothing is persisted and the caller gets null.
                icalendars.put (uri, icalendar);
            } catch (Exception e) {
                Localise.logError (logger, e, "Unexpected exception - %1$s", e.getMessage());
                return null;
            }
            // Persisted only when newly created. An existing entry is returned without saving.
            persistManager.save (icalendar.getPersistName(), icalendar, null, 0);
        }
        return icalendar;
    }
    
    /**
     * Get the ICalendars.
     * @return the calendar information
     */
    public Collection<ICalendarData> getICalendars() {
        return icalendars.values();
    }
    
    /**
     * Determine whether an icalendar exists.
     * @param uri the uri
     * @return true if it exists
     */
    public boolean isICalendar (URI uri) {
        return icalendars.containsKey (uri);
    }
    
    /**
     * Get the calendars referencing an icalendar.
     * @param uri the uri
     * @return the names of the calendars
     */
    public Collection<Name> getICalendarCalendars (URI uri) {
        return icalendarCalendars.get (uri);
    }
    
    /**
     * Determine whether any calendars reference an icalendar.
     * @param uri the URI of the icalendar
     * @return true if any calendars reference it
     */
    public boolean hasICalendarCalendars (URI uri) {
        return icalendarCalendars.containsKey (uri);
    }

    /**
     * Update an icalendar.
     * @param uri the uri
     */
    public void updateICalendar (URI uri) {
        IExecutorService executor = hazelcast.getExecutorService ("UpdateICalendar");
        // Runs on the member that owns the URI key, so the read, update and put below happen where
        // the entry lives. That member's local listener then sees the change.
        executor.executeOnKeyOwner (new ICalendarUpdater (uri), uri);
    }
    
    /**
     * Update icalendars.
     * @param uris the uris
     */
    public void updateICalendars (Set<URI> uris) {
        IExecutorService executor = hazelcast.getExecutorService ("UpdateICalendars");
        for (URI uri : uris) {
            executor.executeOnKeyOwner (new ICalendarUpdater (uri), uri);
        }
    }

    /**
     * Update all icalendars.
     * @param checkPersist true to check whether they exist in persistent storage
     */
    public void updateICalendars (boolean checkPersist) {
        IExecutorService executor = hazelcast.getExecutorService ("UpdateAllICalendars");
        // Every member handles only the keys it owns (see localKeySet below), so each icalendar is
        // updated once across the cluster.
        executor.executeOnAllMembers (new ICalendarsUpdater (checkPersist));
    }

    @Override
    public void messageLoaded (Name name, Message<?> message) throws Persist.PersistException {
        if (message instanceof Calendar) {
            try {
                // Goes through setCalendar, so icalendars the calendar references but storage has
                // not yet loaded are created and saved.
                setCalendar ((Calendar)message);
            } catch (NoSuchICalendarException e) {
                Localise.logError (logger, "Unexpected exception loading %1$s - no such calendar", ((Calendar)message).getName());
                throw new Persist.PersistException (e.getMessage());
            } catch (CalendarException e) {
                Localise.logError (logger, "Unexpected exception loading %1$s - %2$s", ((Calendar)message).getName(), e.getMessage());
                throw new Persist.PersistException (e.getMessage());
            }
        } else if (message instanceof ICalendarData) {
            ICalendarData ical = (ICalendarData)message;
            // Put straight into the map rather than via getICalendar, so a loaded icalendar is not
            // saved back to storage.
            icalendars.put (ical.getURI(), ical);
        } else {
            Localise.logWarn (logger, "Unsupported message type - %1$s", message.getClass().getName());
        }
    }
    
    private class ICalendarUpdateListener extends Hazelcast.AbstractEntryListener<URI,ICalendarData> {

        public ICalendarUpdateListener (Logger logger) {
            super (logger);
        }
        
        @Override
        public void entryUpdated (EntryEvent<URI,ICalendarData> event) {
            URI uri = event.getKey();
            ICalendarData icalendarData = event.getValue();
            long lastModified = icalendarData.getLastModified();
            // Only a changed lastModified is propagated. A new value with an equal timestamp
            // leaves instances and calendars untouched.
            if (lastModified != event.getOldValue().getLastModified()) {
                for (ICalendarInstance c : icalendarInstances.get (uri)) {
                    icalendarInstances.remove (uri, c);
                    icalendarInstances.put (uri, c.update (icalendarData));
                }
                for (Name name : icalendarCalendars.get (uri)) {
                    Calendar calendar = data.getCalendar (name);
                    if (calendar != null) {
                        // Each referencing calendar takes the icalendar's lastModified as its own
                        // lastUpdated.
                        data.addCalendar (calendar.setLastUpdated (lastModified));
                        // Its per-job instances hold copies of the old icalendar, so they are
                        // built again when next asked.
                        calendarInstances.remove (name);
                    }
                }
            }
        }
        
    }
    
    @SuppressWarnings("serial")
    private static class ICalendarUpdater implements Runnable, HazelcastInstanceAware, Serializable {
        
        /**
         * Not serialized with the task. Hazelcast injects it on the executing member before run is
         * called.
         */
        private transient HazelcastInstance hazelcast;
        private URI uri;

        public ICalendarUpdater (URI uri) {
            this.uri = uri;
        }

        @Override
        public void run() {
            CalendarManager manager = CalendarManager.getInstance (hazelcast);
            ICalendarData icalendar = manager.icalendars.get (uri);
            if (icalendar != null) {
                try {
                    // update() returning true means the content changed, and only then is it
                    // saved. The put happens either way and fires entryUpdated, which acts only if
                    // lastModified differs.
                    if (icalendar.update()) {
                        PersistManager.getInstance (hazelcast).save (icalendar.getPersistName(), icalendar, null, 0);
                    }
                    manager.icalendars.put (uri, icalendar);
                } catch (CalendarException e) {
                    Localise.logWarn (logger, "Could not update %1$s - %2$s", uri, e.getMessage());
                }
            }
        }

        @Override
        public void setHazelcastInstance (HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }

    }

    @SuppressWarnings("serial")
    private static class ICalendarsUpdater implements Runnable, HazelcastInstanceAware, Serializable {
        
        private transient HazelcastInstance hazelcast;
        private boolean checkPersist;

        public ICalendarsUpdater (boolean checkPersist) {
            this.checkPersist = checkPersist;
        }

        @Override
        public void run() {
            CalendarManager manager = CalendarManager.getInstance (hazelcast);
            PersistManager persistManager = PersistManager.getInstance (hazelcast);
            // Copied so the loop does not iterate a live key view while put() rewrites the same
            // entries.
            Set<URI> uris = new HashSet<URI> (manager.icalendars.localKeySet());
            for (URI uri : uris) {
                ICalendarData icalendar = manager.icalendars.get (uri);
                if (icalendar != null) {
                    Name name = icalendar.getPersistName();
                    try {
                        if (icalendar.update()) {
                            persistManager.save (name, icalendar, null, 0);
                        } else if (checkPersist && !icalendar.getURI().getScheme().equals ("melrelix") && !persistManager.exists (name, icalendar)) {
                            persistManager.save (name, icalendar, null, 0);
                        }
                        manager.icalendars.put (uri, icalendar);
                    } catch (CalendarException e) {
                        // A failure is logged and the loop goes on with the remaining URIs.
                        Localise.logError (logger, "Could not update %1$s - %2$s", uri, e.getMessage());
                    }
                }
            }
        }

        @Override
        public void setHazelcastInstance (HazelcastInstance hazelcast) {
            this.hazelcast = hazelcast;
        }

    }

}
