/*
 * Carries a service failure along with an optional description and reason; both stay null until
 * they are set after construction.
 */
package com.melrelix.core;

/**
 * A service failed; the reason tells why where a caller acts on it.
 */
public class ServiceException extends Exception
{
    public enum Reason
    {
        NOT_CONNECTED,
        UNKNOWN_USER,
        INVALID_PASSWORD,
        INVALID_NEW_PASSWORD,
        UNVERIFIED_EMAIL
    }

    private String description;
    private Reason reason;

    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable cause)
    {
        // Uses the cause's message as its own, so getMessage matches the wrapped exception.
        super(cause.getMessage(), cause);
    }

    public ServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Returns this so the description can be set in the same expression that creates the exception
     * to throw.
     */
    public ServiceException setDescription(String description)
    {
        this.description = description;

        return this;
    }

    public Reason getReason()
    {
        return this.reason;
    }

    public void setReason(Reason reason)
    {
        this.reason = reason;
    }
}
