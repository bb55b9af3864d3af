/*
 * Asks for the output of one job run, picked out by the job name and the time the run ended. The
 * query encodes both fields. The nested Response carries the result and an Output, which is not
 * null after the no-argument or result constructor or after fromProto, so toProto can set it
 * without a check.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Output;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Asks for the output of the run of a job that ended at a time.
 */
public class JobOutputQuery implements Message<JobOutputQuery>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "joboutput";

    private Name name;
    private long timestamp;

    /**
     * Creates an empty query, for decoding.
     */
    public JobOutputQuery()
    {
    }

    public JobOutputQuery(Name name, long timestamp)
    {
        this.name = name;
        this.timestamp = timestamp;
    }

    public Name getName()
    {
        return this.name;
    }

    public long getTimestamp()
    {
        return this.timestamp;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.JobOutputQuery.Builder toProto()
    {
        // The name must be set, or name.toProto() throws NullPointerException.
        return ProtoMessage.JobOutputQuery.newBuilder().setName(this.name.toProto()).setTimestamp(this.timestamp);
    }

    @Override
    public JobOutputQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.JobOutputQuery proto = ProtoMessage.JobOutputQuery.parseFrom(data);

        this.name = new Name(proto.getName());
        this.timestamp = proto.getTimestamp();
        return this;
    }

    /**
     * The output found.
     */
    public static class Response extends com.melrelix.messaging.message.Response
    {
        /**
         * Starts as an empty Output so a response built with only a result still has an output to
         * encode.
         */
        private Output output = new Output();

        public Response()
        {
        }

        public Response(Output output)
        {
            // Passing null here makes toProto throw NullPointerException at output.toProto().
            this.output = output;
        }

        public Response(Result result)
        {
            super(result);
        }

        public Output getOutput()
        {
            return this.output;
        }

        @Override
        public ProtoMessage.JobOutputResponse.Builder toProto()
        {
            return ProtoMessage.JobOutputResponse.newBuilder().setResult(getResult().toProto()).setOutput(this.output.toProto());
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoMessage.JobOutputResponse proto = ProtoMessage.JobOutputResponse.parseFrom(data);

            setResult(Result.fromProto(proto.getResult()));
            // If the sender left the output unset, the protobuf getter returns its default
            // instance, so this decodes to an empty Output rather than null.
            this.output = new Output().fromProto(proto.getOutput().toByteArray());
            return this;
        }
    }
}
