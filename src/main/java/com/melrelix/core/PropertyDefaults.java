/*
 * Collects the properties inherited from the parent of a named group, skipping unset ones, keys
 * them by name, and answers lookups and template-value requests against them. Each entry is
 * wrapped in the nested Property, which records whether the current user may see its secret value,
 * based on write permission on the entry's group. Template values are expanded through a
 * VariableFormatter built over the same map and a timestamp taken at construction.
 */
package com.melrelix.core;

import com.melrelix.core.job.VariableFormatter;
import com.melrelix.core.property.PropertyValidator;
import com.melrelix.core.security.ACL;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.messaging.CommandConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class PropertyDefaults {

    private UserACLValidator aclValidator;
    private PropertyValidator propertyValidator;
    private Name name;
    private TimeZone timeZone;
    private Map<String, Property> properties;
    private VariableFormatter formatter;

    /**
     * For Name.ROOT the map stays empty. A root-level group takes its defaults from Name.ROOT; any
     * other group takes them from its containing group. If two entries share a name, the later one
     * in the list replaces the earlier.
     */
    public PropertyDefaults(CommandConnection commandConnection, TimeZone timeZone, Name name) {
        this.name = name;
        this.timeZone = timeZone;
        this.aclValidator = commandConnection.getACLValidator();
        this.propertyValidator = PropertyValidator.getInstance(commandConnection.getHazelcast());
        properties = new HashMap<>();
        if (!name.equals(Name.ROOT)) {
            Name parent = (name.isRootGroup()) ? Name.ROOT : name.getGroup();
            for (com.melrelix.core.Property property : this.propertyValidator.getProperties(parent, true)) {
                if (property.getType() != com.melrelix.core.Property.Type.UNSET) {
                    // Write permission on the property's own group decides showSecrets for that
                    // entry.
                    properties.put(property.getName(), new Property(property, this.aclValidator.hasPermission(property.getGroup(), ACL.Permission.WRITE)));
                }
            }
        }
        // The formatter receives one timestamp, taken here at construction.
        formatter = new VariableFormatter(properties, timeZone, System.currentTimeMillis());
    }

    public Name getName() {
        return name;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public Property get(String name) {
        return properties.get(name);
    }

    /**
     * Returns the map itself, not a copy.
     */
    public Map<String, Property> getProperties() {
        return properties;
    }

    public boolean hasTemplateValue(String name) {
        // Checks without expanding, so only the presence of a TEMPLATE entry matters.
        return getTemplateValue(name, null, false) != null;
    }

    public String getTemplateValue(String name) {
        return getTemplateValue(name, null, true);
    }

    public String getTemplateValue(String name, boolean expand) {
        return getTemplateValue(name, null, expand);
    }

    public String getTemplateValue(String name, String defaultValue) {
        return getTemplateValue(name, defaultValue, true);
    }

    /**
     * Only entries of type TEMPLATE count; a missing name or any other type yields defaultValue.
     */
    public String getTemplateValue(String name, String defaultValue, boolean expand) {
        Property property = properties.get(name);
        if (property != null && property.getType() == com.melrelix.core.Property.Type.TEMPLATE) {
            return expand ? formatter.expand(property.getValue()) : property.getValue();
        }
        return defaultValue;
    }

    /**
     * Carries a showSecrets flag alongside the copied base property.
     */
    public static class Property extends com.melrelix.core.Property {

        private boolean showSecrets;

        public Property() {

        }

        public Property(Property property) {
            this(property, property.showSecrets);
        }

        public Property(com.melrelix.core.Property property, boolean showSecrets) {
            super(property);
            this.showSecrets = showSecrets;
        }

        public boolean showSecrets() {
            return showSecrets;
        }

        /**
         * Derived from this class's name instead of the base Property's MESSAGE_TYPE constant.
         */
        @Override
        public int getMessageType() {
            return this.getClass().getName().hashCode();
        }

    }

}
