/*
 * Carries a request to create, update or delete a job. CREATE and UPDATE are built from the Job,
 * whose name is copied into the command; DELETE is built from a name alone and leaves the job
 * null. toProto always writes the action and writes name and job only when set, and fromProto
 * restores absent ones as null.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Creates, updates or deletes a job.
 */
public class JobCommand implements Message<JobCommand>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "jobcommand";

    /**
     * What to do with the job.
     */
    public enum Action
    {
        CREATE,
        UPDATE,
        DELETE
    }

    private Action action;
    private Name name;
    /** The job; null for DELETE. */
    private Job job;

    /**
     * Creates an empty command, for decoding.
     */
    public JobCommand()
    {
    }

    public JobCommand(Job job, Action action)
    {
        this.job = job;
        // A null job leaves the name null as well, and toProto then sends only the action.
        this.name = job != null ? job.getName() : null;
        this.action = action;
    }

    public JobCommand(Name name, Action action)
    {
        this.name = name;
        this.action = action;
    }

    public Action getAction()
    {
        return this.action;
    }

    public Name getName()
    {
        return this.name;
    }

    public Job getJob()
    {
        return this.job;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.JobCommand.Builder toProto()
    {
        // The action must be set, or action.name() throws NullPointerException; it maps to the
        // protobuf enum by constant name.
        ProtoMessage.JobCommand.Builder builder = ProtoMessage.JobCommand.newBuilder().setAction(ProtoMessage.JobCommand.Action.valueOf(this.action.name()));

        if (this.name != null)
            builder.setName(this.name.toProto());
        if (this.job != null)
            builder.setJob(this.job.toProto());
        return builder;
    }

    @Override
    public JobCommand fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.JobCommand proto = ProtoMessage.JobCommand.parseFrom(data);

        this.action = Action.valueOf(proto.getAction().name());
        this.name = proto.hasName() ? new Name(proto.getName()) : null;
        // The nested job is turned back into bytes because Job.parseFromProto decodes from a byte
        // array.
        this.job = proto.hasJob() ? Job.parseFromProto(proto.getJob().toByteArray()) : null;
        return this;
    }
}
