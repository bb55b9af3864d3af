package com.melrelix.core;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Network helpers, and the default host and port used to complete partial socket addresses.
 */
public class NetUtils
{
    /** Milliseconds to wait for a host to answer in isReachable. */
    private static final int REACHABLE_TIMEOUT = 5000;

    private static String defaultHostName = "localhost";
    private static int defaultPort = 0;

    public static void setDefaultHostName(String hostName)
    {
        defaultHostName = hostName;
    }

    public static void setDefaultPort(int port)
    {
        defaultPort = port;
    }

    /**
     * Returns the name of this host, or "localhost" when it cannot be found.
     */
    public static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    /**
     * Parses "host", "host:port" or ":port", taking a missing part from the defaults. The port
     * follows the last colon, and an IPv6 host may be in brackets. The host is resolved if it can
     * be; a bad port throws NumberFormatException or IllegalArgumentException.
     */
    public static java.net.InetSocketAddress parseInetSocketAddress(String text)
    {
        String host = text;
        int port = defaultPort;
        int colon = text.lastIndexOf(':');

        if (colon >= 0 && colon > text.lastIndexOf(']'))
        {
            host = text.substring(0, colon);
            port = Integer.parseInt(text.substring(colon + 1));
        }
        if (host.startsWith("[") && host.endsWith("]"))
            host = host.substring(1, host.length() - 1);
        return new java.net.InetSocketAddress(host.isEmpty() ? defaultHostName : host, port);
    }

    /**
     * An echo host is a made-up name under the pseudo domain "echo" ("echo", "web1.echo", any
     * case); jobs on it are simulated locally and it is never looked up.
     */
    public static boolean isEchoHost(String hostName)
    {
        String name = hostName != null ? hostName.toLowerCase(Locale.ROOT) : "";

        return name.equals("echo") || name.endsWith(".echo");
    }

    /**
     * An echo email address is one whose domain is an echo host, such as "someone@echo".
     */
    public static boolean isEchoEmail(String address)
    {
        return address != null && isEchoHost(address.substring(address.lastIndexOf('@') + 1));
    }

    /**
     * True when the name resolves to a loopback or wildcard address, or to an address of one of
     * this machine's network interfaces.
     */
    public static boolean isLocalHost(String hostName) throws UnknownHostException
    {
        InetAddress address = InetAddress.getByName(hostName);

        if (address.isLoopbackAddress() || address.isAnyLocalAddress())
            return true;
        try
        {
            return NetworkInterface.getByInetAddress(address) != null;
        }
        catch (SocketException e)
        {
            return false;
        }
    }

    /**
     * True when the host answers within REACHABLE_TIMEOUT (ICMP echo, or a TCP probe of port 7
     * when ICMP is not allowed).
     */
    public static boolean isReachable(InetAddress address) throws IOException
    {
        return address.isReachable(REACHABLE_TIMEOUT);
    }

    /**
     * Percent-encodes '{' and '}', which java.net.URI rejects, so a URL holding {{ variables }}
     * can be parsed.
     */
    public static String encodeBraces(String text)
    {
        return text.replace("{", "%7B").replace("}", "%7D");
    }
}
