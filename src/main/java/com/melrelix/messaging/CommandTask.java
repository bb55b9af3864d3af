package com.melrelix.messaging;

import com.melrelix.messaging.message.Connection;
import com.melrelix.messaging.message.Response;
import com.melrelix.messaging.message.Result;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.HazelcastInstanceAware;

import java.io.Serializable;
import java.util.concurrent.Callable;

/**
 * Carries a client's message to a server, which answers it through the handler registered in its
 * Hazelcast user context. The message and answer travel in their serialised form.
 */
public class CommandTask implements Callable<byte[]>, Serializable, HazelcastInstanceAware
{
    private static final long serialVersionUID = 1L;

    /** Answers the messages of clients on a server. */
    public interface Handler
    {
        /**
         * @param connection The client's connection record.
         * @param password   The password to log in with, or null for a logged in client.
         * @param message    The message, or null to log in.
         * @return The answer: for a log in, the user.
         */
        Message<?> handle(Connection connection, String password, Message<?> message) throws Exception;

        /**
         * As handle(connection, password, message), from the Hazelcast client of an id.
         *
         * @param client The id of the Hazelcast client the message came through, or null.
         */
        default Message<?> handle(Connection connection, String password, Message<?> message, String client) throws Exception
        {
            return handle(connection, password, message);
        }
    }

    private final byte[] connection;
    private final String password;
    private final byte[] message;
    /** The id of the Hazelcast client that sends the task, or null. */
    private final String client;
    private transient HazelcastInstance hazelcast;

    public CommandTask(Connection connection, String password, Message<?> message) throws java.io.IOException
    {
        this(connection, password, message, null);
    }

    /**
     * @param client The id of the Hazelcast client that sends the task, so that the server drops
     *               the client's connection record when that client leaves.
     */
    public CommandTask(Connection connection, String password, Message<?> message, String client) throws java.io.IOException
    {
        MessageSerializer serializer = new MessageSerializer();

        this.connection = serializer.write(connection);
        this.password = password;
        this.message = message != null ? serializer.write(message) : null;
        this.client = client;
    }

    @Override
    public void setHazelcastInstance(HazelcastInstance hazelcast)
    {
        this.hazelcast = hazelcast;
    }

    @Override
    public byte[] call() throws Exception
    {
        MessageSerializer serializer = new MessageSerializer();
        Handler handler = (Handler) this.hazelcast.getUserContext().get(Handler.class.getName());
        Message<?> answer;

        if (handler == null)
            answer = new Response(Result.failure("server not ready"));
        else
            answer = handler.handle((Connection) serializer.read(this.connection), this.password,
                                    this.message != null ? serializer.read(this.message) : null, this.client);
        return serializer.write(answer);
    }
}
