package com.melrelix.messaging;

import com.hazelcast.client.HazelcastClient;

/**
 * The web front end's own connection to the servers: a Hazelcast client of the cluster, which
 * does not log in. Each user of the web logs in through a CommandConnection of their own.
 */
public class WebConnection extends Connection
{
    private ConnectionListener connectionListener;

    /**
     * Connects to the servers of the cluster (MELRELIX_SERVER_NAMES, else the default host and
     * port).
     *
     * @param listener Told when the connection closes, or null.
     * @throws ConnectionException No server answers.
     */
    public WebConnection(ConnectionListener listener) throws ConnectionException
    {
        try
        {
            this.hazelcast = HazelcastClient.newHazelcastClient(getClientConfig());
        }
        catch (IllegalStateException e)
        {
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, e.getMessage());
        }
        this.connectionListener = listener;
    }

    @Override
    public void close()
    {
        super.close();
        if (this.connectionListener != null)
            this.connectionListener.closed(null);
    }
}
