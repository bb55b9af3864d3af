package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.NetUtils;
import com.melrelix.core.StringUtils;
import com.hazelcast.client.config.ClientConfig;
import com.hazelcast.core.HazelcastInstance;

/**
 * A connection of this program to the cluster, through its Hazelcast instance.
 */
public abstract class Connection
{
    /** The kind of program that connects. */
    public enum Type
    {
        SERVER,
        AGENT,
        WEB,
        CLI
    }

    /** Is told when the state of a connection changes. */
    public interface ConnectionListener
    {
        void connected(String reason);

        void disconnected(String reason);

        void closed(String reason);

        void locked(String reason);
    }

    protected HazelcastInstance hazelcast;
    private volatile boolean closing = false;

    /**
     * Returns the configuration of a Hazelcast client of the cluster (MELRELIX_CLUSTER_NAME) that
     * tries the servers of MELRELIX_SERVER_NAMES, else the default host and port, and keeps
     * messages in their protobuf form.
     */
    private static final String DEFAULT_SERVER = Hazelcast.DEFAULT_HOST + ":" + Hazelcast.DEFAULT_PORT;

    public static ClientConfig getClientConfig()
    {
        ClientConfig config = new ClientConfig();

        config.getGroupConfig().setName((String) Configs.get(Configs.CLUSTER_NAME));
        for (String server : StringUtils.split(Configs.get(Configs.SERVER_NAMES, DEFAULT_SERVER)))
        {
            java.net.InetSocketAddress address = NetUtils.parseInetSocketAddress(server);
            int port = address.getPort() != 0 ? address.getPort() : Hazelcast.DEFAULT_PORT;
            config.getNetworkConfig().addAddress(address.getHostString() + ":" + port);
        }
        config.getNetworkConfig().setConnectionAttemptLimit(3);
        config.setProperty("hazelcast.logging.type", "log4j2");
        HazelcastMessageSerializer.register(config.getSerializationConfig());
        return config;
    }

    public HazelcastInstance getHazelcast()
    {
        return this.hazelcast;
    }

    public boolean isConnected()
    {
        return !this.closing && this.hazelcast != null && this.hazelcast.getLifecycleService().isRunning();
    }

    public boolean isClosing()
    {
        return this.closing;
    }

    public void close()
    {
        this.closing = true;
        if (this.hazelcast != null)
            this.hazelcast.shutdown();
    }
}
