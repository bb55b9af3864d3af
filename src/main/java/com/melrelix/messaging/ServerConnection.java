package com.melrelix.messaging;

import com.melrelix.core.Configs;
import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.core.HazelcastInstance;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;

import org.apache.logging.log4j.Logger;

/**
 * This server's membership of the cluster: a Hazelcast member that starts as a lite member (it
 * holds no data until the server promotes it) and finds the other members by TCP/IP on the
 * addresses given, without multicast.
 */
public class ServerConnection extends Connection
{
    static final Logger logger = LogUtils.getLogger(ServerConnection.class);

    /** How many ports past the given one a member tries when that one is taken. */
    private static final int PORT_COUNT = 100;

    private final String clusterName;
    private final com.melrelix.messaging.message.Connection record;

    /**
     * Starts this member. It listens on the first of the servers that is this machine, or on
     * Hazelcast.DEFAULT_HOST and DEFAULT_PORT (or the next free port after it), and joins the
     * others.
     *
     * @param servers The cluster's servers, host and port; null or empty for the default.
     * @throws ConnectionException The member could not start.
     */
    public ServerConnection(List<InetSocketAddress> servers) throws ConnectionException
    {
        this.clusterName = (String) Configs.get(Configs.CLUSTER_NAME);

        String host = Hazelcast.DEFAULT_HOST;
        int port = Hazelcast.DEFAULT_PORT;
        Config config = new Config();
        NetworkConfig network = config.getNetworkConfig();
        JoinConfig join = network.getJoin();

        join.getMulticastConfig().setEnabled(false);
        join.getTcpIpConfig().setEnabled(true);
        if (servers == null || servers.isEmpty())
            join.getTcpIpConfig().addMember(host + ":" + port);
        else
        {
            boolean local = false;

            for (InetSocketAddress server : servers)
            {
                int serverPort = server.getPort() != 0 ? server.getPort() : Hazelcast.DEFAULT_PORT;

                join.getTcpIpConfig().addMember(server.getHostString() + ":" + serverPort);
                if (!local && isLocalHost(server.getHostString()))
                {
                    local = true;
                    host = server.getHostString();
                    port = serverPort;
                }
            }
        }
        try
        {
            // Listen on this machine's address for the host only, never on every interface.
            network.getInterfaces().setEnabled(true).addInterface(InetAddress.getByName(host).getHostAddress());
        }
        catch (IOException e)
        {
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR,
                                          Localise.format("Unknown host %1$s - %2$s", host, e.getMessage()));
        }
        network.setPort(port).setPortAutoIncrement(true).setPortCount(PORT_COUNT);
        config.getGroupConfig().setName(this.clusterName);
        config.setLiteMember(true);
        // Messages that are not Serializable (job runs, statuses ...) travel in their protobuf form.
        HazelcastMessageSerializer.register(config.getSerializationConfig());
        config.setProperty("hazelcast.socket.bind.any", "false");
        config.setProperty("hazelcast.logging.type", "log4j2");
        config.setProperty("hazelcast.phone.home.enabled", "false");
        // The server closes its member itself, after its own shutdown work.
        config.setProperty("hazelcast.shutdownhook.enabled", "false");
        config.setProperty("hazelcast.wait.seconds.before.join", "1");
        try
        {
            this.hazelcast = com.hazelcast.core.Hazelcast.newHazelcastInstance(config);
        }
        catch (RuntimeException e)
        {
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, e.getMessage());
        }

        java.net.InetSocketAddress address = this.hazelcast.getCluster().getLocalMember().getSocketAddress();

        this.record = new com.melrelix.messaging.message.Connection(this.hazelcast.getCluster().getLocalMember().getUuid(),
            Type.SERVER, Program.getUserName(), Program.getUserName(), NetUtils.getHostName(), new InetSocketAddress(address).toString(),
            Program.getVersion().toString());
        Localise.logInfo(logger, "Member %1$s of cluster %2$s", this.record.getClientAddress(), this.clusterName);
    }

    private static boolean isLocalHost(String host)
    {
        try
        {
            return NetUtils.isLocalHost(host);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public String getClusterName()
    {
        return this.clusterName;
    }

    /**
     * Returns this server's connection record.
     */
    public com.melrelix.messaging.message.Connection getConnection()
    {
        return this.record;
    }

    /**
     * Records this server's connection in the cluster's connection map, under its member id.
     *
     * @param userName The user the server acts for, or null for the user it runs as.
     * @throws ConnectionException The member is not running.
     */
    public void register(String userName) throws ConnectionException
    {
        if (!isConnected())
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, Localise.format("Not connected"));
        if (userName != null)
            this.record.setUserName(userName);
        try
        {
            Hazelcast.getConnectionMap(this.hazelcast).put(this.record.getClientId(), this.record);
        }
        catch (RuntimeException e)
        {
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, e.getMessage());
        }
    }

    /**
     * Removes this server's record and leaves the cluster.
     */
    @Override
    public void close()
    {
        if (isConnected())
            try
            {
                Hazelcast.getConnectionMap(this.hazelcast).remove(this.record.getClientId());
            }
            catch (RuntimeException e)
            {
                Localise.logDebug(logger, e, "Could not remove connection - %s", e.getMessage());
            }
        super.close();
    }
}
