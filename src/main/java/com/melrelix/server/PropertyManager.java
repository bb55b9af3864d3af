/*
 * Keeps each group's property list in a cluster map, with one manager per Hazelcast instance name,
 * and after every change copies the group's :job-mode and :job-confirm values into the maps the
 * job validators read. Whole lists arrive through setProperties and single properties through
 * setProperty. Both end in setGroupValues, so the derived maps always follow the stored list.
 * Persisted messages come in through messageLoaded and take the same two paths.
 */
package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.job.Job;
import com.melrelix.core.job.JobConfirmValidator;
import com.melrelix.core.property.schemas.JobConfirm;
import com.melrelix.core.property.schemas.JobMode;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.Persist;
import com.melrelix.messaging.message.PropertyList;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * The properties of each group, as the list the server persists per group. One per Hazelcast
 * instance.
 */
public class PropertyManager implements Persist.Listener
{
    static final Logger logger = LogUtils.getLogger(PropertyManager.class);

    private static final Map<String, PropertyManager> managers = new HashMap<>();

    private final HazelcastInstance hazelcast;
    private final IMap<Name, PropertyList> properties;

    public static synchronized PropertyManager getInstance(HazelcastInstance hazelcast)
    {
        // Managers are keyed by instance name, so instances that share a name share one manager.
        return managers.computeIfAbsent(hazelcast.getName(), k -> new PropertyManager(hazelcast));
    }

    private PropertyManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        this.properties = Hazelcast.getPropertyMap(hazelcast);
    }

    /** The groups that have properties. */
    public Collection<Name> getPropertyNames()
    {
        // Returns a sorted copy of the keys in Name order, not a live view of the map.
        return new TreeSet<>(this.properties.keySet());
    }

    /** The properties of a group, none when it has none. */
    public Collection<Property> getProperties(Name name)
    {
        PropertyList list = this.properties.get(name);

        return list != null ? list.getValues() : new ArrayList<>();
    }

    /** Sets the properties of a group; none removes them. */
    public void setProperties(PropertyList list)
    {
        // An empty list deletes the entry instead of storing it, so getPropertyNames lists only
        // groups that have properties.
        if (list.getValues().isEmpty())
            this.properties.remove(list.getName());
        else
            this.properties.put(list.getName(), list);
        setGroupValues(list.getName());
    }

    /** Keeps the cluster maps of the group's :job-mode and :job-confirm in step with its properties. */
    private void setGroupValues(Name group)
    {
        String mode = null, confirm = null;

        // If the list holds the same name twice, the later property wins.
        for (Property property : getProperties(group))
            if (property.getName().equals(JobMode.NAME))
                mode = property.getValue();
            else if (property.getName().equals(JobConfirm.NAME))
                confirm = property.getValue();
        try
        {
            // The value is trimmed and upper-cased before the enum lookup, so " enabled " gives
            // ENABLED. A missing property passes null, which removes the group from the mode map.
            JobModeManager.getInstance(this.hazelcast).setMode(group, mode != null ? Job.Mode.valueOf(mode.trim().toUpperCase()) : null);
        }
        catch (IllegalArgumentException e)
        {
            // An unknown mode only logs a warning and leaves the mode map unchanged; the confirm
            // map below is still updated.
            Localise.logWarn(logger, "Invalid %1$s of %2$s - %3$s", JobMode.NAME, group, mode);
        }
        if (confirm != null)
            JobConfirmValidator.getConfirmMap(this.hazelcast).put(group, confirm.trim());
        else
            JobConfirmValidator.getConfirmMap(this.hazelcast).remove(group);
    }

    /** Sets one property in its group's list, replacing the one of the same name. */
    public void setProperty(Property property)
    {
        // A property with no group belongs to the root group.
        Name group = property.getGroup() != null ? property.getGroup() : Name.ROOT;
        List<Property> values = new ArrayList<>(getProperties(group));

        // Dropping any property of the same name first means setting a property twice leaves one
        // entry.
        values.removeIf(p -> p.getName().equals(property.getName()));
        values.add(property);
        this.properties.put(group, new PropertyList(group, values));
        setGroupValues(group);
    }

    @Override
    public void messageLoaded(Name name, Message<?> message)
    {
        // Any other message type is logged and ignored.
        if (message instanceof PropertyList)
            setProperties((PropertyList) message);
        else if (message instanceof Property)
            setProperty((Property) message);
        else
            Localise.logWarn(logger, "Unsupported message type %1$s", message.getClass().getName());
    }
}
