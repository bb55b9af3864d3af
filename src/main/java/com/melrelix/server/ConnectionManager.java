package com.melrelix.server;

import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.messaging.Hazelcast;
import com.melrelix.messaging.message.Connection;
import com.hazelcast.core.Client;
import com.hazelcast.core.ClientListener;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberAttributeEvent;
import com.hazelcast.core.MembershipEvent;
import com.hazelcast.core.MembershipListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;

/**
 * Keeps the cluster's connection map (the servers and the clients connected to them) up to date:
 * a client's records (and an agent's, in the agent map) go when its Hazelcast client leaves this
 * member, a server's when it leaves the cluster. One per Hazelcast instance.
 */
public class ConnectionManager implements ClientListener, MembershipListener
{
    static final Logger logger = LogUtils.getLogger(ConnectionManager.class);

    private static final Map<String, ConnectionManager> managers = new HashMap<>();

    private final HazelcastInstance hazelcast;
    private final IMap<String, Connection> connections;
    /** The client ids of the records of each Hazelcast client connected to this member. */
    private final Map<String, Set<String>> clients = new HashMap<>();
    private boolean started = false;

    public static synchronized ConnectionManager getInstance(HazelcastInstance hazelcast)
    {
        return managers.computeIfAbsent(hazelcast.getName(), k -> new ConnectionManager(hazelcast));
    }

    private ConnectionManager(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
        this.connections = Hazelcast.getConnectionMap(hazelcast);
    }

    /**
     * Starts tracking the connections, and drops the records of servers that are no longer
     * members, such as those of a cluster that stopped.
     */
    public synchronized void start()
    {
        if (this.started)
            return;
        this.started = true;
        this.hazelcast.getClientService().addClientListener(this);
        this.hazelcast.getCluster().addMembershipListener(this);

        Set<String> members = new HashSet<>();

        for (Member member : this.hazelcast.getCluster().getMembers())
            members.add(member.getUuid());
        for (Connection connection : this.connections.values())
            if (connection.getType() == com.melrelix.messaging.Connection.Type.SERVER && !members.contains(connection.getClientId()))
                this.connections.remove(connection.getClientId());
    }

    /**
     * Records a client's connection.
     *
     * @param connection The record.
     * @param clientUuid The id of the Hazelcast client it came through, or null.
     */
    public void connect(Connection connection, String clientUuid)
    {
        this.connections.put(connection.getClientId(), connection);
        if (clientUuid != null)
            synchronized (this.clients)
            {
                this.clients.computeIfAbsent(clientUuid, k -> new HashSet<>()).add(connection.getClientId());
            }
    }

    public Connection disconnect(String clientId)
    {
        return this.connections.remove(clientId);
    }

    public Connection getConnection(String clientId)
    {
        return this.connections.get(clientId);
    }

    public Collection<Connection> getConnections()
    {
        return new ArrayList<>(this.connections.values());
    }

    @Override
    public void clientConnected(Client client)
    {
        Localise.logDebug(logger, "Client connected - %s", client.getSocketAddress());
    }

    @Override
    public void clientDisconnected(Client client)
    {
        Set<String> ids;

        synchronized (this.clients)
        {
            ids = this.clients.remove(client.getUuid());
        }
        if (ids != null && this.hazelcast.getLifecycleService().isRunning())
            for (String id : ids)
                this.connections.remove(id);
        // An agent's record (under its host name) carries the id of its Hazelcast client.
        if (this.hazelcast.getLifecycleService().isRunning())
            for (Map.Entry<String, Connection> entry : Hazelcast.getAgentMap(this.hazelcast).entrySet())
                if (client.getUuid().equals(entry.getValue().getClientId()))
                    Hazelcast.getAgentMap(this.hazelcast).remove(entry.getKey(), entry.getValue());
        Localise.logDebug(logger, "Client disconnected - %s", client.getSocketAddress());
    }

    @Override
    public void memberAdded(MembershipEvent event)
    {
    }

    @Override
    public void memberRemoved(MembershipEvent event)
    {
        this.connections.remove(event.getMember().getUuid());
    }

    @Override
    public void memberAttributeChanged(MemberAttributeEvent event)
    {
    }
}
