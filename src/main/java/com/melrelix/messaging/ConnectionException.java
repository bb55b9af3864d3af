/*
 * A checked exception that carries a Reason beside its message, so a caller can tell
 * authentication, timeout and connection failures from unknown ones.
 */
package com.melrelix.messaging;

/**
 * A connection could not be made or used.
 */
public class ConnectionException extends Exception
{
    public enum Reason
    {
        AUTHENTICATION_ERROR,
        TIMEOUT_ERROR,
        CONNECTION_ERROR,
        UNKNOWN
    }

    private final Reason reason;

    public ConnectionException(Reason reason, String message)
    {
        super(message);
        this.reason = reason;
    }

    public Reason getReason()
    {
        return this.reason;
    }
}
