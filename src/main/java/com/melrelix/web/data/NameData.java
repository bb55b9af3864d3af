package com.melrelix.web.data;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.calendar.ICalendarData;
import com.melrelix.core.job.Condition;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.HostACL;
import com.melrelix.core.security.Protected;
import com.melrelix.messaging.CommandConnection;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.message.PropertyList;
import com.melrelix.messaging.message.Response;
import com.melrelix.messaging.message.Result;
import com.melrelix.messaging.message.calendar.Calendar;
import com.melrelix.server.DataManager;
import com.melrelix.server.JobStatusManager;
import com.melrelix.web.util.Notify;
import com.melrelix.web.util.VaadinUtilsKt;
import com.google.protobuf.InvalidProtocolBufferException;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.EntryListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.MapEvent;
import com.hazelcast.core.MultiMap;
import com.hazelcast.map.listener.EntryAddedListener;
import com.hazelcast.map.listener.EntryRemovedListener;
import com.hazelcast.map.listener.EntryUpdatedListener;
import com.hazelcast.map.listener.MapListener;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.data.provider.DataProviderListener;
import com.vaadin.flow.data.provider.ListDataProvider;
import com.vaadin.flow.shared.Registration;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.Logger;

/**
 * The names of the cluster as one user's desktop sees them: jobs, calendars, the groups that hold
 * them, properties and ACLs, with the selection that every panel shares. Names are read from the
 * connection's cluster maps and followed through their entry listeners.
 */
public class NameData {

    private static final Logger logger = LogUtils.getLogger(NameData.class);

    /**
     * The kind of a name.
     */
    public enum Type {
        ACL("ACL", "ACL"),
        CALENDAR("calendar", "Calendar"),
        GROUP("group", "Group"),
        JOB("job", "Job"),
        PROPERTY("properties", "Properties");

        private final String label;
        private final String title;

        Type(String label, String title) {
            this.label = label;
            this.title = title;
        }

        /** The name of the kind within a sentence. */
        public String getLabel() {
            return label;
        }

        /** The name of the kind at the start of a sentence. */
        public String getTitle() {
            return title;
        }
    }

    /**
     * What happened to a name.
     */
    public enum UpdateType {
        ADD, UPDATE, DELETE, STATUS
    }

    /**
     * A selected name, with the kind it is selected as.
     */
    public static class Selected {
        private final Name name;
        private final Type type;

        public Selected(Name name, Type type) {
            this.name = name;
            this.type = type;
        }

        public Name getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        /** True when both the name and the kind are set. */
        public boolean isComplete() {
            return name != null && type != null;
        }
    }

    public interface SelectListener {
        void nameSelected(Selected selected);
    }

    public interface UpdateListener {
        void nameUpdated(Name name, UpdateType type);
    }

    /**
     * Asked before a selection takes effect; it calls select(selection, true) to go ahead.
     */
    public interface ConfirmSelectionListener {
        void confirmSelection(Selected selection);
    }

    /**
     * Values by key; a key without values gives an empty collection.
     */
    public static class Values<K, V> {
        private final Map<K, Collection<V>> values = new ConcurrentHashMap<>();

        public Collection<V> get(K key) {
            Collection<V> collection = key != null ? values.get(key) : null;
            return collection != null ? collection : Collections.emptyList();
        }
    }

    /**
     * The latest status of each job. The cluster keeps them in their protobuf form; map listeners
     * added here receive the Status.
     */
    public static class StatusMap extends ConcurrentHashMap<Name, Status> {
        private final List<MapListener> listeners = new CopyOnWriteArrayList<>();

        @Override
        public Status get(Object key) {
            return key != null ? super.get(key) : null;
        }

        public void addEntryListener(MapListener listener, boolean includeValue) {
            listeners.add(listener);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private void fire(EntryEvent<Name, byte[]> event, Status status) {
            EntryEvent statusEvent = new EntryEvent(event.getSource(), event.getMember(), event.getEventType().getType(), event.getKey(), status);
            for (MapListener listener : listeners) {
                switch (event.getEventType()) {
                    case ADDED:
                        if (listener instanceof EntryAddedListener) ((EntryAddedListener) listener).entryAdded(statusEvent);
                        break;
                    case UPDATED:
                        if (listener instanceof EntryUpdatedListener) ((EntryUpdatedListener) listener).entryUpdated(statusEvent);
                        break;
                    case REMOVED:
                        if (listener instanceof EntryRemovedListener) ((EntryRemovedListener) listener).entryRemoved(statusEvent);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private final CommandConnection connection;
    private final Component owner;
    private final IMap<Name, Job> jobs;
    private final IMap<Name, Calendar> calendars;
    private final IMap<URI, ICalendarData> icalendars;
    private final MultiMap<Name, Name> calendarJobs;
    private final MultiMap<Name, ACL> acls;
    private final IMap<String, HostACL> hostACLs;
    private final MultiMap<Protected.Type, Protected> protects;
    private final StatusMap jobStatuses = new StatusMap();
    private final Values<Name, Name> jobListeners = new Values<>();
    private final Values<Name, Property> properties = new Values<>();
    /** The names of each source; a group is any name above one of them, or one with properties. */
    private final NavigableSet<Name> jobNames = new ConcurrentSkipListSet<>();
    private final NavigableSet<Name> calendarNames = new ConcurrentSkipListSet<>();
    private final NavigableSet<Name> propertyNames = new ConcurrentSkipListSet<>();
    private final NavigableSet<Name> aclNames = new ConcurrentSkipListSet<>();
    private final List<SelectListener> selectListeners = new CopyOnWriteArrayList<>();
    private final Map<UpdateListener, Boolean> updateListeners = new ConcurrentHashMap<>();
    /** Only the source of the refresh events that data provider listeners receive. */
    private final ListDataProvider<Name> provider = new ListDataProvider<>(new ArrayList<>());
    private volatile Selected selected = new Selected(null, null);
    private ConfirmSelectionListener confirmSelectionListener;

    /**
     * Reads the names from the connection's cluster and follows their changes.
     *
     * @param connection The user's connection.
     * @param owner      The component whose UI runs the listeners that change components.
     */
    public NameData(CommandConnection connection, Component owner) {
        this.connection = connection;
        this.owner = owner;
        HazelcastInstance hazelcast = connection.getHazelcast();
        DataManager data = DataManager.getInstance(hazelcast);
        this.jobs = data.getJobs();
        this.calendars = data.getCalendars();
        this.acls = data.getACLs();
        this.icalendars = Hazelcast.getICalendarMap(hazelcast);
        this.calendarJobs = Hazelcast.getCalendarJobMap(hazelcast);
        this.hostACLs = Hazelcast.getHostACLMap(hazelcast);
        this.protects = Hazelcast.getProtectedMap(hazelcast);
        IMap<Name, PropertyList> propertyLists = Hazelcast.getPropertyMap(hazelcast);
        IMap<Name, byte[]> statuses = hazelcast.getMap(JobStatusManager.STATUS_MAP_NAME);

        jobs.addEntryListener(new Listener<Job>() {
            @Override
            void changed(Name name, Job job, UpdateType type) {
                update(name, type, () -> {
                    setJobListeners(name, job);
                    if (job != null) jobNames.add(name); else jobNames.remove(name);
                });
            }
        }, true);
        calendars.addEntryListener(new Listener<Calendar>() {
            @Override
            void changed(Name name, Calendar calendar, UpdateType type) {
                update(name, type, () -> {
                    if (calendar != null) calendarNames.add(name); else calendarNames.remove(name);
                });
            }
        }, true);
        propertyLists.addEntryListener(new Listener<PropertyList>() {
            @Override
            void changed(Name name, PropertyList list, UpdateType type) {
                update(name, type, () -> setProperties(name, list));
            }
        }, true);
        acls.addEntryListener(new Listener<ACL>() {
            @Override
            void changed(Name name, ACL acl, UpdateType type) {
                // One event per role: the name keeps its ACLs while one role is left.
                boolean has = acls.containsKey(name);
                update(name, has ? (aclNames.contains(name) ? UpdateType.UPDATE : UpdateType.ADD) : UpdateType.DELETE, () -> {
                    if (has) aclNames.add(name); else aclNames.remove(name);
                });
            }
        }, false);
        statuses.addEntryListener(new StatusListener(), true);

        for (Job job : jobs.values()) {
            jobNames.add(job.getName());
            setJobListeners(job.getName(), job);
        }
        calendarNames.addAll(calendars.keySet());
        for (PropertyList list : propertyLists.values()) setProperties(list.getName(), list);
        aclNames.addAll(acls.keySet());
        for (Map.Entry<Name, byte[]> entry : statuses.entrySet()) {
            Status status = parse(entry.getValue());
            if (status != null) jobStatuses.put(entry.getKey(), status);
        }
    }

    public CommandConnection getConnection() {
        return connection;
    }

    public IMap<Name, Job> getJobs() {
        return jobs;
    }

    public StatusMap getJobStatuses() {
        return jobStatuses;
    }

    /** The jobs whose conditions name each job. */
    public Values<Name, Name> getJobListeners() {
        return jobListeners;
    }

    public IMap<Name, Calendar> getCalendars() {
        return calendars;
    }

    public IMap<URI, ICalendarData> getIcalendars() {
        return icalendars;
    }

    /** The jobs using each calendar. */
    public MultiMap<Name, Name> getCalendarJobs() {
        return calendarJobs;
    }

    /** The properties of each group. */
    public Values<Name, Property> getProperties() {
        return properties;
    }

    /** The ACLs of each name, one per user role. */
    public MultiMap<Name, ACL> getAcls() {
        return acls;
    }

    public Selected getSelected() {
        return selected;
    }

    public ConfirmSelectionListener getConfirmSelectionListener() {
        return confirmSelectionListener;
    }

    public void setConfirmSelectionListener(ConfirmSelectionListener listener) {
        this.confirmSelectionListener = listener;
    }

    public void addSelectListener(SelectListener listener) {
        selectListeners.add(listener);
    }

    /**
     * Adds a listener that runs in the owner's UI.
     */
    public void addUpdateListener(UpdateListener listener) {
        addUpdateListener(listener, true);
    }

    /**
     * @param access True to run the listener in the owner's UI, false to run it on the thread
     *               that reports the change.
     */
    public void addUpdateListener(UpdateListener listener, boolean access) {
        updateListeners.put(listener, access);
    }

    /**
     * Adds a listener that receives a refresh event, in the owner's UI, for each name that
     * changes.
     */
    public Registration addDataProviderListener(DataProviderListener<Name> listener) {
        return provider.addDataProviderListener(listener);
    }

    /** Selects a name as the kind it is. */
    public void select(Name name) {
        select(new Selected(name, name != null ? getType(name) : null));
    }

    /** Selects, after the confirm selection listener, when there is one, agrees. */
    public void select(Selected selected) {
        select(selected, false);
    }

    public void select(Selected selected, boolean confirmed) {
        ConfirmSelectionListener confirm = confirmSelectionListener;
        if (!confirmed && confirm != null) {
            confirm.confirmSelection(selected);
            return;
        }
        this.selected = selected;
        for (SelectListener listener : selectListeners) listener.nameSelected(selected);
    }

    /**
     * The kind of a name: JOB, CALENDAR, PROPERTY for a group with properties, GROUP, or ACL for
     * a name that has nothing but ACLs.
     *
     * @return The kind, or null if the name does not exist
     */
    public Type getType(Name name) {
        if (name == null) return null;
        if (jobNames.contains(name)) return Type.JOB;
        if (calendarNames.contains(name)) return Type.CALENDAR;
        if (propertyNames.contains(name)) return Type.PROPERTY;
        if (isGroup(name)) return Type.GROUP;
        if (aclNames.contains(name)) return Type.ACL;
        return null;
    }

    public boolean exists(Name name) {
        return getType(name) != null;
    }

    /** True for ROOT, a group with properties and any name above a job, calendar, properties or ACL. */
    public boolean isGroup(Name name) {
        if (name == null) return false;
        if (name.isRoot() || propertyNames.contains(name)) return true;
        for (NavigableSet<Name> names : List.of(jobNames, calendarNames, propertyNames, aclNames)) {
            // Names sort with a group followed at once by its descendants.
            Name next = names.higher(name);
            if (next != null && name.contains(next)) return true;
        }
        return false;
    }

    public boolean isJob(Name name) {
        return name != null && jobNames.contains(name);
    }

    public boolean isCalendar(Name name) {
        return name != null && calendarNames.contains(name);
    }

    public boolean hasProperty(Name name) {
        return name != null && propertyNames.contains(name);
    }

    public boolean hasACL(Name name) {
        return name != null && aclNames.contains(name);
    }

    /** The latest status of a job, or null if it has none. */
    public Status getStatus(Name name) {
        return jobStatuses.get(name);
    }

    /** The names directly in a group, sorted. */
    public Collection<Name> getChildren(Name group) {
        Set<Name> children = new TreeSet<>();
        if (group == null) return children;
        for (NavigableSet<Name> names : List.of(jobNames, calendarNames, propertyNames, aclNames)) {
            for (Name name : names.tailSet(group, false)) {
                if (!group.contains(name)) break;
                Name child = name;
                while (!group.equals(child.getGroup())) child = child.getGroup();
                children.add(child);
            }
        }
        return children;
    }

    /**
     * The name to select instead of one about to go: the next name in its group, else the one
     * before it, else the group.
     */
    public Name getSibling(Name name) {
        Name group = name.getGroup();
        if (group == null) return null;
        TreeSet<Name> children = new TreeSet<>(getChildren(group));
        Name sibling = children.higher(name);
        if (sibling == null) sibling = children.lower(name);
        return sibling != null ? sibling : group;
    }

    public boolean canRead(Name name) {
        return hasPermission(name, ACL.Permission.READ);
    }

    public boolean canWrite(Name name) {
        return hasPermission(name, ACL.Permission.WRITE);
    }

    public boolean canExecute(Name name) {
        return hasPermission(name, ACL.Permission.EXECUTE);
    }

    /** The servers delete a job, calendar or properties for those who may write them. */
    public boolean canDelete(Name name) {
        return canWrite(name);
    }

    /** True if the name is free and the user may write it. */
    public boolean canCreate(Name name) {
        return name != null && !exists(name) && canWrite(name);
    }

    /** The permissions of the user on a name, under one of its roles. */
    public ACL getACL(Name name) {
        return connection.getACLValidator().getACL(name);
    }

    private boolean hasPermission(Name name, ACL.Permission permission) {
        return name != null && connection.getACLValidator().hasPermission(name, permission);
    }

    /** True if a host ACL of the user's roles lets jobs run as the OS user on the host. */
    public boolean canExecuteAs(String user, String host) {
        for (HostACL acl : getHostACLs())
            if (canExecuteAs(acl, user) && canExecuteOn(acl, host)) return true;
        return false;
    }

    /** True if a host ACL of the user's roles lets jobs run as the OS user. */
    public boolean canExecuteAs(String user) {
        for (HostACL acl : getHostACLs())
            if (canExecuteAs(acl, user)) return true;
        return false;
    }

    /** True if a host ACL of the user's roles lets jobs run on the host. */
    public boolean canExecuteOn(String host) {
        for (HostACL acl : getHostACLs())
            if (canExecuteOn(acl, host)) return true;
        return false;
    }

    private List<HostACL> getHostACLs() {
        List<HostACL> list = new ArrayList<>();
        for (String role : connection.getACLValidator().getUserRoles()) {
            HostACL acl = hostACLs.get(role);
            if (acl != null) list.add(acl);
        }
        return list;
    }

    // A protected user or host must be named in the ACL itself; a pattern does not reach it.
    private boolean canExecuteAs(HostACL acl, String user) {
        return acl.canExecuteAs(user) && (!isProtected(Protected.Type.USER, user) || acl.getUsers().contains(user));
    }

    private boolean canExecuteOn(HostACL acl, String host) {
        return acl.canExecuteOn(host) && (!isProtected(Protected.Type.HOST, host) || acl.getHosts().contains(host));
    }

    private boolean isProtected(Protected.Type type, String value) {
        return protects.containsEntry(type, new Protected(type, value));
    }

    public Response executeCommand(Message<?> message) {
        return executeCommand(message, true);
    }

    public Response executeCommand(Message<?> message, boolean showError) {
        return executeCommand(message, showError, false);
    }

    /**
     * Sends a command or query to a server and returns its answer.
     *
     * @param showError True to show a failure to the user.
     * @param logError  True to log a failure.
     */
    public Response executeCommand(Message<?> message, boolean showError, boolean logError) {
        Response response = connection.sendReceive(message);
        Result result = response.getResult();
        if (result != null && !result.wasSuccess()) {
            if (logError) Localise.logWarn(logger, "Command %1$s failed - %2$s", message.getMessageTag(), result.getMessage());
            if (showError) Notify.INSTANCE.error("Command failed", result.getMessage(), true);
        }
        return response;
    }

    private void setJobListeners(Name name, Job job) {
        for (Collection<Name> listeners : jobListeners.values.values()) listeners.remove(name);
        if (job != null)
            for (Condition condition : job.getConditions())
                if (condition.getJob() != null)
                    jobListeners.values.computeIfAbsent(condition.getJob(), k -> ConcurrentHashMap.newKeySet()).add(name);
    }

    private void setProperties(Name name, PropertyList list) {
        if (list != null && !list.getValues().isEmpty()) {
            properties.values.put(name, new ArrayList<>(list.getValues()));
            propertyNames.add(name);
        } else {
            properties.values.remove(name);
            propertyNames.remove(name);
        }
    }

    /**
     * Makes a change and tells the listeners of it, and of the groups above the name that it
     * makes appear or go.
     */
    private void update(Name name, UpdateType type, Runnable change) {
        List<Name> groups = new ArrayList<>();
        for (Name group = name.getGroup(); group != null && !group.isRoot(); group = group.getGroup()) groups.add(0, group);
        boolean[] existed = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) existed[i] = exists(groups.get(i));
        change.run();
        for (int i = 0; i < groups.size(); i++)
            if (!existed[i] && exists(groups.get(i))) notifyListeners(groups.get(i), UpdateType.ADD);
        notifyListeners(name, type);
        for (int i = groups.size() - 1; i >= 0; i--)
            if (existed[i] && !exists(groups.get(i))) notifyListeners(groups.get(i), UpdateType.DELETE);
    }

    private void notifyListeners(Name name, UpdateType type) {
        for (Map.Entry<UpdateListener, Boolean> entry : updateListeners.entrySet()) {
            UpdateListener listener = entry.getKey();
            if (entry.getValue())
                VaadinUtilsKt.access(owner, () -> listener.nameUpdated(name, type));
            else
                listener.nameUpdated(name, type);
        }
        VaadinUtilsKt.access(owner, () -> provider.refreshItem(name));
    }

    private static Status parse(byte[] data) {
        try {
            return data != null ? new Status().fromProto(data) : null;
        } catch (InvalidProtocolBufferException e) {
            Localise.logError(logger, "Invalid status - %1$s", e.getMessage());
            return null;
        }
    }

    private class StatusListener implements EntryAddedListener<Name, byte[]>, EntryUpdatedListener<Name, byte[]>, EntryRemovedListener<Name, byte[]> {

        @Override
        public void entryAdded(EntryEvent<Name, byte[]> event) {
            entryUpdated(event);
        }

        @Override
        public void entryUpdated(EntryEvent<Name, byte[]> event) {
            Status status = parse(event.getValue());
            if (status == null) return;
            jobStatuses.put(event.getKey(), status);
            jobStatuses.fire(event, status);
            notifyListeners(event.getKey(), UpdateType.STATUS);
        }

        @Override
        public void entryRemoved(EntryEvent<Name, byte[]> event) {
            jobStatuses.remove(event.getKey());
            jobStatuses.fire(event, null);
        }
    }

    /**
     * Hands each entry event of a cluster map on as a change of its name.
     */
    private abstract static class Listener<V> implements EntryListener<Name, V> {

        abstract void changed(Name name, V value, UpdateType type);

        @Override
        public void entryAdded(EntryEvent<Name, V> event) {
            changed(event.getKey(), event.getValue(), UpdateType.ADD);
        }

        @Override
        public void entryUpdated(EntryEvent<Name, V> event) {
            changed(event.getKey(), event.getValue(), UpdateType.UPDATE);
        }

        @Override
        public void entryRemoved(EntryEvent<Name, V> event) {
            changed(event.getKey(), null, UpdateType.DELETE);
        }

        @Override
        public void entryEvicted(EntryEvent<Name, V> event) {
            entryRemoved(event);
        }

        @Override
        public void mapCleared(MapEvent event) {
        }

        @Override
        public void mapEvicted(MapEvent event) {
        }
    }
}
