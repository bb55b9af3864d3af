/*
 * Asks how much of the licence limits is in use, for the user or for the servers. The query
 * carries only its type, crossing to the protobuf enum by constant name. The nested Response pairs
 * a result with an optional Limit, which is encoded only when set and decoded back to null when
 * absent.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Limit;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the use of the licence limits, of the user or of the servers.
 */
public class LimitQuery implements Message<LimitQuery>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "limitquery";

    /**
     * Whose limits.
     */
    public enum Type
    {
        USER,
        SERVER
    }

    /**
     * Defaults to SERVER, so a query built with no argument asks about the servers.
     */
    private Type type = Type.SERVER;

    /**
     * Creates an empty query, for decoding.
     */
    public LimitQuery()
    {
    }

    public LimitQuery(Type type)
    {
        this.type = type;
    }

    public Type getType()
    {
        return this.type;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.LimitQuery.Builder toProto()
    {
        return ProtoMessage.LimitQuery.newBuilder().setType(ProtoMessage.LimitQuery.Type.valueOf(this.type.name()));
    }

    @Override
    public LimitQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // A protobuf type with no local constant of the same name makes valueOf throw
        // IllegalArgumentException.
        this.type = Type.valueOf(ProtoMessage.LimitQuery.parseFrom(data).getType().name());
        return this;
    }

    /**
     * The limits.
     */
    public static class Response extends com.melrelix.messaging.message.Response
    {
        /** The limits, or null. */
        private Limit limit;

        public Response()
        {
        }

        public Response(Limit limit)
        {
            this.limit = limit;
        }

        public Response(Result result)
        {
            // limit stays null, so only the result is encoded.
            super(result);
        }

        public Limit getLimit()
        {
            return this.limit;
        }

        @Override
        public ProtoMessage.LimitResponse.Builder toProto()
        {
            ProtoMessage.LimitResponse.Builder builder = ProtoMessage.LimitResponse.newBuilder().setResult(getResult().toProto());

            if (this.limit != null)
                builder.setLimit(this.limit.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoMessage.LimitResponse proto = ProtoMessage.LimitResponse.parseFrom(data);

            setResult(Result.fromProto(proto.getResult()));
            // hasLimit keeps an absent limit as null instead of an empty Limit.
            this.limit = proto.hasLimit() ? new Limit().fromProto(proto.getLimit()) : null;
            return this;
        }
    }
}
