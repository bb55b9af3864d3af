/*
 * Wraps a command to run one action on one job as a protobuf message with the tag "command".
 * Instances are built either from a job, action, start time, optional trigger and optional trigger
 * status, or empty and then filled by fromProto. toProto copies the fields into a ProtoJob.Execute
 * builder, and fromProto overwrites this instance's fields from encoded bytes and returns it.
 */
package com.melrelix.messaging.message;

import com.melrelix.core.job.Job;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.Trigger;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

public class JobExecute implements Message<JobExecute> {
    private static final String MESSAGE_TAG = "command";

    private Job job;
    private Job.Action action;
    private long startTimestamp;
    private Trigger trigger;
    private Status triggerStatus;

    public JobExecute() {
    }

    public JobExecute(Job job, Job.Action action) {
        // The start time defaults to the current wall-clock time in milliseconds, and the trigger
        // and status are left null.
        this(job, action, System.currentTimeMillis(), null, null);
    }

    public JobExecute(Job job, Job.Action action, long startTimestamp, Trigger trigger, Status triggerStatus) {
        this.job = job;
        this.action = action;
        this.startTimestamp = startTimestamp;
        this.trigger = trigger;
        this.triggerStatus = triggerStatus;
    }

    public Job getJob() {
        return job;
    }

    public Job.Action getAction() {
        return action;
    }

    public long getStartTimestamp() {
        return startTimestamp;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public Status getTriggerStatus() {
        return triggerStatus;
    }

    @Override
    public String getMessageTag() {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Execute.Builder toProto() {
        ProtoJob.Execute.Builder builder = ProtoJob.Execute.newBuilder();
        // The job and action must be non-null, since both are dereferenced here.
        builder.setJob(this.job.toProto());
        builder.setAction(this.action.toProto());
        builder.setStartTimestamp(this.startTimestamp);
        // A trigger of type SCHEDULE is not written, so after decoding it comes back as a default
        // new Trigger rather than the original.
        if (this.trigger != null && this.trigger.getType() != Trigger.Type.SCHEDULE) {
            builder.setTrigger(this.trigger.toProto());
        }
        if (this.triggerStatus != null) {
            builder.setTriggerStatus(this.triggerStatus.toProto());
        }
        return builder;
    }

    @Override
    public JobExecute fromProto(byte[] data) throws InvalidProtocolBufferException {
        // Mutates this instance and returns it, so it can be chained from new JobExecute().
        ProtoJob.Execute proto = ProtoJob.Execute.parseFrom(data);
        this.job = Job.parseFromProto(proto.getJob().toByteArray());
        this.action = Job.Action.fromProto(proto.getAction());
        this.startTimestamp = proto.getStartTimestamp();
        // A missing trigger, including a dropped SCHEDULE one, becomes a default Trigger instead
        // of null.
        this.trigger = proto.hasTrigger() ? new Trigger().fromProto(proto.getTrigger().toByteArray()) : new Trigger();
        // Unlike the trigger, a missing status stays null.
        this.triggerStatus = proto.hasTriggerStatus() ? new Status().fromProto(proto.getTriggerStatus().toByteArray()) : null;
        return this;
    }
}
