package com.melrelix.core;

import java.util.Map;

/**
 * A service that holds configuration properties shared by the servers.
 */
public abstract class ConfigService extends Service
{
    protected ConfigService(String serviceName)
    {
        super(serviceName);
    }

    public abstract Map<String, String> getProperties();

    public abstract String getProperty(String name) throws ServiceException;

    public abstract String setProperty(String name, String value) throws ServiceException;

    /**
     * Sets a property only while it holds the current value (null: while it does not exist).
     *
     * @return The value stored.
     */
    public abstract String setProperty(String name, String value, String currentValue) throws ServiceException;
}
