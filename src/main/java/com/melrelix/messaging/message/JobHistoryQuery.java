/*
 * Asks for a job's status history in one of two forms told apart by count: with count 0 it asks
 * for the statuses between from and to, and with a positive count for the last count statuses up
 * to to, with from left at 0. All four fields are always encoded, so the receiver sees the shape
 * the sender built. The nested Response carries the result and the statuses, each decoded by
 * re-encoding its protobuf and passing the bytes to Status.fromProto.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Status;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Asks for the statuses of a job: those between two times, or the last ones up to a time.
 */
public class JobHistoryQuery implements Message<JobHistoryQuery>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "jobhistory";

    /**
     * Required: toProto and fromProto both use it without a null check.
     */
    private Name name;
    private long from;
    /**
     * The upper bound in both forms, in milliseconds.
     */
    private long to;
    /** The number of statuses, or 0 to take all those from from to to. */
    private int count;

    /**
     * Creates an empty query, for decoding.
     */
    public JobHistoryQuery()
    {
    }

    /**
     * Asks for the statuses from one time to another (ms).
     */
    public JobHistoryQuery(Name name, long from, long to)
    {
        // count stays 0, which marks this as a range query.
        this.name = name;
        this.from = from;
        this.to = to;
    }

    /**
     * Asks for the last count statuses up to a time (ms).
     */
    public JobHistoryQuery(Name name, int count, long to)
    {
        // from stays 0 here. The overloads pick by argument type: new JobHistoryQuery(name, 10,
        // now) lands here with count 10 because the int literal matches int exactly, while new
        // JobHistoryQuery(name, 10L, now) takes the range constructor with from = 10.
        this.name = name;
        this.count = count;
        this.to = to;
    }

    public Name getName()
    {
        return this.name;
    }

    public long getFrom()
    {
        return this.from;
    }

    public long getTo()
    {
        return this.to;
    }

    public int getCount()
    {
        return this.count;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.JobHistoryQuery.Builder toProto()
    {
        // Sends every field even when 0, and name.toProto() throws NullPointerException if no name
        // was set.
        return ProtoMessage.JobHistoryQuery.newBuilder().setName(this.name.toProto()).setFrom(this.from).setTo(this.to).setCount(this.count);
    }

    @Override
    public JobHistoryQuery fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.JobHistoryQuery proto = ProtoMessage.JobHistoryQuery.parseFrom(data);

        this.name = new Name(proto.getName());
        this.from = proto.getFrom();
        this.to = proto.getTo();
        this.count = proto.getCount();
        return this;
    }

    /**
     * The statuses found.
     */
    public static class Response extends com.melrelix.messaging.message.Response
    {
        /**
         * Kept in the order the statuses were added or decoded.
         */
        private final List<Status> statuses = new ArrayList<>();

        public Response()
        {
        }

        public Response(Collection<Status> statuses)
        {
            this.statuses.addAll(statuses);
        }

        public Response(Result result)
        {
            super(result);
        }

        public List<Status> getStatuses()
        {
            return this.statuses;
        }

        @Override
        public ProtoMessage.JobHistoryResponse.Builder toProto()
        {
            ProtoMessage.JobHistoryResponse.Builder builder = ProtoMessage.JobHistoryResponse.newBuilder().setResult(getResult().toProto());

            for (Status status : this.statuses)
                builder.addStatuses(status.toProto());
            return builder;
        }

        @Override
        public Response fromProto(byte[] data) throws InvalidProtocolBufferException
        {
            ProtoMessage.JobHistoryResponse proto = ProtoMessage.JobHistoryResponse.parseFrom(data);

            setResult(Result.fromProto(proto.getResult()));
            // Cleared first so a reused response ends with only the decoded statuses.
            this.statuses.clear();
            // Each status is turned back into bytes because Status.fromProto here takes a byte
            // array.
            for (ProtoJob.Status status : proto.getStatusesList())
                this.statuses.add(new Status().fromProto(status.toByteArray()));
            return this;
        }
    }
}
