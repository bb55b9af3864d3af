package com.melrelix.core.property;

import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.PropertyList;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the properties of the groups from the cluster.
 */
public class PropertyValidator
{
    /** The properties by group. */
    private final IMap<Name, PropertyList> properties;

    private PropertyValidator(HazelcastInstance hazelcast)
    {
        this.properties = Hazelcast.getPropertyMap(hazelcast);
    }

    public static PropertyValidator getInstance(HazelcastInstance hazelcast)
    {
        return new PropertyValidator(hazelcast);
    }

    /**
     * Returns the properties of a group.
     *
     * @param group     The group.
     * @param inherited True to add those of its parent groups; a property of a nearer group,
     *                  UNSET ones included, hides one of the same name further up.
     */
    public Collection<Property> getProperties(Name group, boolean inherited)
    {
        LinkedList<Name> groups = new LinkedList<>();

        for (Name n = group; n != null; n = inherited ? n.getGroup() : null)
            groups.addFirst(n);

        Map<String, Property> values = new TreeMap<>();

        for (Name n : groups)
        {
            PropertyList list = this.properties.get(n);

            if (list != null)
                for (Property property : list.getValues())
                    values.put(property.getName(), property);
        }
        return new ArrayList<>(values.values());
    }
}
