package com.melrelix.core;

/**
 * A socket address whose string form is "host:port". It equals a java.net.InetSocketAddress of
 * the same address and port.
 */
public class InetSocketAddress extends java.net.InetSocketAddress
{
    private static final long serialVersionUID = 1L;

    /**
     * Copies an address, keeping its host string (a name, or the literal address).
     */
    public InetSocketAddress(java.net.InetSocketAddress address)
    {
        super(address.getHostString(), address.getPort());
    }

    /**
     * Creates an address, resolving the host if it can.
     */
    public InetSocketAddress(String host, int port)
    {
        super(host, port);
    }

    /**
     * Parses "host", "host:port" or ":port" as in {@link NetUtils#parseInetSocketAddress(String)},
     * for command line arguments.
     */
    public InetSocketAddress(String text)
    {
        this(NetUtils.parseInetSocketAddress(text));
    }

    @Override
    public String toString()
    {
        return getHostString() + ":" + getPort();
    }
}
