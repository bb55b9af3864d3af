package com.melrelix.messaging;

import com.melrelix.core.InetSocketAddress;
import com.melrelix.core.NetUtils;
import com.melrelix.core.Program;
import com.melrelix.core.security.UserACLValidator;
import com.melrelix.core.user.User;
import com.melrelix.messaging.message.Response;
import com.melrelix.messaging.message.Result;
import com.hazelcast.client.HazelcastClient;
import com.hazelcast.client.config.ClientConfig;

import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A user's connection to the servers: a Hazelcast client that logs in and sends the user's
 * commands and queries to a server, which answers each.
 */
public class CommandConnection extends Connection
{
    /** Seconds to wait for a server's answer. */
    private static final int TIMEOUT = 30;
    /** The executor that carries commands to the servers. */
    public static final String EXECUTOR = "melrelix.commands";

    private final com.melrelix.messaging.message.Connection record;
    private User user;
    private UserACLValidator aclValidator;
    private boolean authenticated = false;
    /** Why the server refused the last log in. */
    private String refusal;
    private boolean connected = true;
    private ConnectionListener connectionListener;

    /**
     * Connects to the servers of the cluster (MELRELIX_SERVER_NAMES, else the default host and
     * port) and logs in.
     *
     * @throws ConnectionException No server answers, or the name or password is wrong.
     */
    public CommandConnection(String userName, String password, Type type, ConnectionListener listener, InetSocketAddress clientAddress) throws ConnectionException
    {
        ClientConfig config = getClientConfig();

        try
        {
            this.hazelcast = HazelcastClient.newHazelcastClient(config);
        }
        catch (IllegalStateException e)
        {
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, e.getMessage());
        }
        this.record = new com.melrelix.messaging.message.Connection(UUID.randomUUID().toString(), type, userName,
            Program.getUserName(), NetUtils.getHostName(), clientAddress != null ? clientAddress.getHostString() : "",
            Program.getVersion().toString());
        this.connectionListener = listener;
        if (!this.authenticate(password))
        {
            super.close();
            throw new ConnectionException(ConnectionException.Reason.AUTHENTICATION_ERROR, this.refusal);
        }
    }

    private Message<?> send(String password, Message<?> message) throws ConnectionException
    {
        try
        {
            byte[] answer = this.hazelcast.getExecutorService(EXECUTOR).submit(new CommandTask(this.record, password, message, this.hazelcast.getLocalEndpoint().getUuid()))
                                          .get(TIMEOUT, TimeUnit.SECONDS);
            return new MessageSerializer().read(answer);
        }
        catch (TimeoutException e)
        {
            throw new ConnectionException(ConnectionException.Reason.TIMEOUT_ERROR, "no answer from the server");
        }
        catch (InterruptedException | ExecutionException | java.io.IOException | RuntimeException e)
        {
            throw new ConnectionException(ConnectionException.Reason.CONNECTION_ERROR, e.getMessage());
        }
    }

    /**
     * Logs in again with a password.
     *
     * @return Whether the password is the user's.
     * @throws ConnectionException No server answers.
     */
    public boolean authenticate(String password) throws ConnectionException
    {
        Message<?> answer = this.send(password != null ? password : "", null);

        this.authenticated = answer instanceof User;
        this.refusal = answer instanceof Response ? ((Response) answer).getResult().getMessage() : "user name or password incorrect";
        if (this.authenticated)
        {
            this.user = (User) answer;
            this.aclValidator = new UserACLValidator(this.hazelcast, this.user);
        }
        return this.authenticated;
    }

    /**
     * Sends a message to a server and returns its answer; a failed answer when no server answers.
     */
    public Response sendReceive(Message<?> message)
    {
        try
        {
            Message<?> answer = this.send(null, message);
            return answer instanceof Response ? (Response) answer : new Response(Result.failure("unexpected answer " + answer.getMessageTag()));
        }
        catch (ConnectionException e)
        {
            return new Response(Result.failure(e.getMessage()));
        }
    }

    /**
     * Checks the connection, and tells the listener when it is lost or back.
     */
    public void heartbeat()
    {
        boolean connected = this.isConnected();

        if (connected != this.connected && this.connectionListener != null)
        {
            if (connected)
                this.connectionListener.connected(null);
            else
                this.connectionListener.disconnected(null);
        }
        this.connected = connected;
    }

    public boolean isAuthenticated()
    {
        return this.authenticated;
    }

    public User getUser()
    {
        return this.user;
    }

    public String getUserName()
    {
        return this.record.getUserName();
    }

    public UserACLValidator getACLValidator()
    {
        return this.aclValidator;
    }

    public ConnectionListener getConnectionListener()
    {
        return this.connectionListener;
    }

    public void setConnectionListener(ConnectionListener listener)
    {
        this.connectionListener = listener;
    }

    @Override
    public void close()
    {
        super.close();
        if (this.connectionListener != null)
            this.connectionListener.closed(null);
    }

    /**
     * Closes every connection of this program.
     */
    public static void shutdown()
    {
        HazelcastClient.shutdownAll();
    }
}
