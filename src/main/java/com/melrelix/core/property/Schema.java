package com.melrelix.core.property;

import com.melrelix.core.Property;

/**
 * The rules for the value of a property with a given name, and where it may be set.
 */
public abstract class Schema
{
    /** Where a property is set. */
    public enum Scope
    {
        GROUP,
        JOB,
        ALL
    }

    public abstract String getName();

    public abstract Property.Type getType();

    public abstract boolean isValid(String value);

    /**
     * Returns why the last value checked is not valid.
     */
    public abstract String getValueMessage();

    /**
     * Returns the key a schema is registered under: its name.
     */
    public String getKey()
    {
        return getKey(getName());
    }

    /**
     * Returns the key of a property: its type and name.
     */
    public static String getKey(Property property)
    {
        return property.getType().getTag() + ":" + property.getName();
    }

    public static String getKey(String name)
    {
        return name;
    }

    public boolean canUnset()
    {
        return true;
    }

    public boolean inScope(Scope scope)
    {
        return true;
    }

    /**
     * Returns a valid value in its usual form.
     */
    public String normalise(String value)
    {
        return value;
    }
}
