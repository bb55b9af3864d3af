package com.melrelix.messaging.message;

import com.melrelix.core.Name;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoMessage;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Changes the mode of a job, or runs an action on it (start, kill...).
 */
public class JobControl implements Message<JobControl>
{
    /** The message tag. */
    public static final String MESSAGE_TAG = "jobcontrol";

    private Name name;
    /** The new mode, or null. */
    private Job.Mode mode;
    /** The action, or null. */
    private Job.Action action;
    /** True to run the action even if the job is disabled or running. */
    private boolean force;

    /**
     * Creates an empty command, for decoding.
     */
    public JobControl()
    {
    }

    public JobControl(Name name, Job.Mode mode)
    {
        this.name = name;
        this.mode = mode;
    }

    public JobControl(Name name, Job.Action action)
    {
        this(name, action, false);
    }

    public JobControl(Name name, Job.Action action, boolean force)
    {
        this.name = name;
        this.action = action;
        this.force = force;
    }

    public Name getName()
    {
        return this.name;
    }

    public Job.Mode getMode()
    {
        return this.mode;
    }

    public Job.Action getAction()
    {
        return this.action;
    }

    public boolean isForce()
    {
        return this.force;
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoMessage.JobControl.Builder toProto()
    {
        ProtoMessage.JobControl.Builder builder = ProtoMessage.JobControl.newBuilder().setName(this.name.toProto());

        if (this.mode != null)
            builder.setMode(this.mode.toProto());
        if (this.action != null)
            builder.setAction(this.action.toProto());
        if (this.force)
            builder.setForce(true);
        return builder;
    }

    @Override
    public JobControl fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoMessage.JobControl proto = ProtoMessage.JobControl.parseFrom(data);

        this.name = new Name(proto.getName());
        this.mode = proto.hasMode() ? Job.Mode.fromProto(proto.getMode()) : null;
        this.action = proto.hasAction() ? Job.Action.fromProto(proto.getAction()) : null;
        this.force = proto.getForce();
        return this;
    }
}
