package com.melrelix.core.job;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Name;
import com.melrelix.messaging.Message;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.Objects;

/**
 * What started a run: a schedule, another job's status, a user or a calendar. Its text form
 * "type:text" (for a job trigger the text is the job name) is what statuses store.
 */
public class Trigger implements Message<Trigger>, Serializable
{
    private static final long serialVersionUID = 1L;
    private static final String MESSAGE_TAG = "trigger";

    public enum Type
    {
        SCHEDULE, JOB, USER, CALENDAR;

        private static final EnumMap<Type, ProtoJob.Trigger.Type> map = new EnumMap<>(Type.class, ProtoJob.Trigger.Type.class, SCHEDULE, null);
        public ProtoJob.Trigger.Type toProto() { return map.getB(this); }
        public static Type fromProto(ProtoJob.Trigger.Type type) { return map.getA(type); }
    }

    private Type type = Type.SCHEDULE;
    private Name jobName = null;
    private String text = "";

    public Trigger()
    {
    }

    /** Parses the text form written by {@link #toString()}; text without a known type is a schedule. */
    public Trigger(String value)
    {
        int i = value != null ? value.indexOf(':') : -1;
        if (i > 0)
        {
            try
            {
                this.type = Type.valueOf(value.substring(0, i).toUpperCase());
                this.text = value.substring(i + 1);
                if (this.type == Type.JOB) this.jobName = Name.parse(this.text, null);
                return;
            }
            catch (IllegalArgumentException e)
            {
                // not a type prefix: the whole value is the text
            }
        }
        this.text = value != null ? value : "";
    }

    public Trigger(Type type, String text)
    {
        this.type = type;
        this.text = text != null ? text : "";
    }

    /** A trigger by another job's status. */
    public Trigger(Name jobName)
    {
        this.type = Type.JOB;
        this.jobName = jobName;
        this.text = jobName.toString();
    }

    public Type getType() { return type; }
    public Name getJobName() { return jobName; }
    public String getText() { return text; }

    @Override
    public String toString()
    {
        return type.name().toLowerCase() + ":" + text;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof Trigger && toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, text);
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoJob.Trigger.Builder toProto()
    {
        ProtoJob.Trigger.Builder builder = ProtoJob.Trigger.newBuilder();
        if (type != Type.SCHEDULE) builder.setType(type.toProto());
        if (jobName != null) builder.setJob(jobName.toProto());
        if (!text.isEmpty()) builder.setText(text);
        return builder;
    }

    @Override
    public Trigger fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.Trigger proto = ProtoJob.Trigger.parseFrom(data);
        type = Type.fromProto(proto.getType());
        jobName = proto.hasJob() ? new Name(proto.getJob()) : null;
        text = proto.getText();
        return this;
    }
}
