/*
 * Base of all job schedules. It holds the job and the action, and each subclass supplies its type,
 * its definition text and a Quartz ScheduleBuilder. getTrigger combines that builder with
 * getStartTime into a trigger. The static parseFromJSON and parseFromProto read the type, create
 * an empty subclass through Type.newSchedule, then call that subclass's fromJSON or fromProto,
 * which first calls up here to read the action. The default START action is left out of both
 * serialized forms and restored when they are read back.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.EnumMap;
import com.melrelix.core.Localise;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.Serializable;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * When a job runs: a kind of schedule, its text definition, and the Quartz trigger that fires it
 * in the job's time zone.
 */
public abstract class Schedule implements Serializable
{
    private static final long serialVersionUID = 1L;
    public static final String JSON_TYPE = "type";
    public static final String JSON_ACTION = "action";

    public enum Type
    {
        CALENDAR("Calendar"), CRON("Cron"), DAILY("Daily"), DATE("Date"), MONTHLY("Monthly"), REPEAT("Repeat"), SOLAR("Solar");

        /**
         * Two-way mapping between this enum and the protobuf type, used by toProto and fromProto.
         */
        private static final EnumMap<Type, ProtoJob.Schedule.Type> map = new EnumMap<>(Type.class, ProtoJob.Schedule.Type.class, CALENDAR, null);
        private final String label;

        Type(String label) { this.label = label; }
        /**
         * The label is passed through Localise.format before display.
         */
        public String getLabel() { return Localise.format(label); }
        public ProtoJob.Schedule.Type toProto() { return map.getB(this); }
        public static Type fromProto(ProtoJob.Schedule.Type type) { return map.getA(type); }

        /** A new, empty schedule of this kind. */
        public Schedule newSchedule()
        {
            // CALENDAR has no case of its own; it takes the default branch.
            switch (this)
            {
                case CRON: return new CronSchedule();
                case DAILY: return new DailySchedule();
                case DATE: return new DateSchedule();
                case MONTHLY: return new MonthlySchedule();
                case REPEAT: return new RepeatSchedule();
                case SOLAR: return new SolarSchedule();
                // Also reached by any constant added later without a case.
                default: return new CalendarSchedule();
            }
        }
    }

    /**
     * Null for a schedule not attached to a job; getTimeZone then uses the default zone.
     */
    private Job job = null;
    private Job.Action action = Job.Action.START;

    protected Schedule()
    {
    }

    protected Schedule(Job job, Job.Action action)
    {
        this.job = job;
        // A null action becomes START.
        this.action = action != null ? action : Job.Action.START;
    }

    public abstract Type getType();
    public abstract String getDefinition(TimeZone timeZone);
    public abstract ScheduleBuilder<?> getScheduleBuilder();

    public static Schedule parseFromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The bytes are parsed once here to pick the subclass, then parsed again by that
        // subclass's fromProto.
        return Type.fromProto(ProtoJob.Schedule.parseFrom(data).getType()).newSchedule().fromProto(data);
    }

    public static Schedule parseFromJSON(JSONObject json) throws JSONException
    {
        try
        {
            // The type name is upper-cased, so "repeat" and "REPEAT" both match. A missing key
            // fails inside getString with a JSONException; an unknown name throws
            // IllegalArgumentException, caught below.
            return Type.valueOf(json.getString(JSON_TYPE).toUpperCase()).newSchedule().fromJSON(json);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_TYPE, json.getString(JSON_TYPE)));
        }
    }

    public Job getJob() { return job; }
    public void setJob(Job job) { this.job = job; }
    public Job.Action getAction() { return action; }

    /** The job's time zone, or the default one for a schedule of no job. */
    public TimeZone getTimeZone()
    {
        // Used for definitions and by subclasses that place local times, such as RepeatSchedule's
        // epoch.
        return job != null ? job.getTimeZone() : TimeZone.getDefault();
    }

    /** When the trigger starts; fire times before it are never reported. */
    protected Date getStartTime()
    {
        // By default the trigger starts now; subclasses override this.
        return new Date();
    }

    /** A Quartz trigger firing on this schedule in the job's time zone. */
    public Trigger getTrigger()
    {
        // TriggerBuilder applies startAt to the trigger made by the schedule builder, which is how
        // FireTimeTrigger receives its startTime.
        return TriggerBuilder.newTrigger().withSchedule(getScheduleBuilder()).startAt(getStartTime()).build();
    }

    @Override
    public String toString()
    {
        return getDefinition(getTimeZone());
    }

    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();
        json.put(JSON_TYPE, getType().name());
        // START is left out; fromJSON restores it when the key is missing.
        if (action != Job.Action.START) json.put(JSON_ACTION, action.name());
        return json;
    }

    public Schedule fromJSON(JSONObject json) throws JSONException
    {
        try
        {
            // A missing action means START; the name is matched case-insensitively by
            // upper-casing.
            action = Job.Action.valueOf(json.optString(JSON_ACTION, Job.Action.START.name()).toUpperCase());
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_ACTION, json.getString(JSON_ACTION)));
        }
        return this;
    }

    public ProtoJob.Schedule.Builder toProto()
    {
        ProtoJob.Schedule.Builder builder = ProtoJob.Schedule.newBuilder().setType(getType().toProto());
        // START is left unset, as in toJSON.
        if (action != Job.Action.START) builder.setAction(action.toProto());
        return builder;
    }

    public Schedule fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // Subclasses call this after reading their own extension from the same bytes.
        action = Job.Action.fromProto(ProtoJob.Schedule.parseFrom(data).getAction());
        return this;
    }
}
