package com.melrelix.core;

/**
 * An outside service that the program connects to: configuration, job statuses or users.
 */
public abstract class Service
{
    public enum Type
    {
        CONFIG,
        STATUS,
        USER
    }

    private final String serviceName;
    private boolean connected = false;

    protected Service(String serviceName)
    {
        this.serviceName = serviceName;
    }

    public String getServiceName()
    {
        return this.serviceName;
    }

    public String getServiceDescription()
    {
        return "";
    }

    /**
     * Sets the service up; called by connect.
     */
    protected void init() throws ServiceException
    {
    }

    /**
     * Sets the service up and marks it connected.
     */
    public void connect() throws ServiceException
    {
        this.init();
        this.connected = true;
    }

    public boolean isConnected()
    {
        return this.connected;
    }

    public boolean disconnect()
    {
        this.connected = false;

        return true;
    }
}
