package com.melrelix.messaging.message;

import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * The answer to a command: its result. The answers to queries extend it with what they carry.
 */
public class Response implements Message<Response>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "response";

    /** The result. */
    private Result result = Result.success();

    /**
     * Creates a successful response.
     */
    public Response()
    {
    }

    public Response(Result result)
    {
        this.result = result;
    }

    public Result getResult()
    {
        return this.result;
    }

    public Response setResult(Result result)
    {
        this.result = result;
        return this;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public com.google.protobuf.Message.Builder toProto()
    {
        return ProtoMessage.CommandResponse.newBuilder().setResult(this.result.toProto());
    }

    @Override
    public Response fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        this.result = Result.fromProto(ProtoMessage.CommandResponse.parseFrom(data).getResult());
        return this;
    }

    @Override
    public String toString()
    {
        return this.result.toString();
    }
}
