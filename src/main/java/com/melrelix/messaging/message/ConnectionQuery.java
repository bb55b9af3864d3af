/*
 * Asks the cluster for its client connections and carries the answer back. The query has no
 * fields, so it encodes to an empty protobuf message. The nested Response pairs a result with a
 * list of Connection records, each encoded through Connection.toProto and rebuilt through a fresh
 * Connection and its fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks for the clients connected to the cluster.
 */
public class ConnectionQuery implements Message<ConnectionQuery>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "connectionquery";

    public ConnectionQuery()
    {
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.ConnectionQuery.Builder toProto()
    {
        return ProtoMessage.ConnectionQuery.newBuilder();
    }

    @Override
    public ConnectionQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The parse is kept only to reject malformed bytes with InvalidProtocolBufferException;
        // the parsed message has nothing to copy.
        ProtoMessage.ConnectionQuery.parseFrom(data);
        return this;
    }

    /**
     * The connections.
     */
    public static class Response extends com.melrelix.messaging.message.Response
    {
        private final List<Connection> connections = new ArrayList<>();

        public Response()
        {
        }

        public Response(Collection<Connection> connections)
        {
            // Copies the references into this response's own list, so later changes to the
            // caller's collection do not show here.
            this.connections.addAll(connections);
        }

        public Response(Result result)
        {
            super(result);
        }

        public List<Connection> getConnections()
        {
            // Returns the live list, not a copy; anything added to it before toProto is sent.
            return this.connections;
        }

        @Override
        public ProtoMessage.ConnectionResponse.Builder toProto()
        {
            ProtoMessage.ConnectionResponse.Builder builder = ProtoMessage.ConnectionResponse.newBuilder().setResult(getResult().toProto());

            for (Connection connection : this.connections)
                builder.addConnections(connection.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoMessage.ConnectionResponse proto = ProtoMessage.ConnectionResponse.parseFrom(data);

            setResult(Result.fromProto(proto.getResult()));
            // Cleared first so decoding into a reused response replaces its connections instead of
            // appending to them.
            this.connections.clear();
            for (ProtoMessage.Connection connection : proto.getConnectionsList())
                this.connections.add(new Connection().fromProto(connection));
            return this;
        }
    }
}
