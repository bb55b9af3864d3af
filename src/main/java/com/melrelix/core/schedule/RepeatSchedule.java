/*
 * Fixed-interval schedule phased to an epoch, run through Quartz's SimpleScheduleBuilder. The
 * trigger starts at the epoch in the job's time zone, so fire times fall on epoch plus whole
 * periods. The definition text, the JSON and the protobuf forms all leave out the epoch when it is
 * the default. fromJSON and fromProto fill an instance made by the no-argument constructor,
 * reading the action through Schedule first.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.Period;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

/**
 * Every period, counted from an epoch (a local date and time in the job's time zone).
 */
public class RepeatSchedule extends Schedule
{
    public static final String JSON_PERIOD = "period";
    public static final String JSON_EPOCH = "epoch";
    /**
     * Equality with this value decides whether the epoch is written out or shown.
     */
    public static final LocalDateTime DEFAULT_EPOCH = LocalDateTime.of(2000, 1, 1, 0, 0);

    /**
     * Only the no-argument constructor keeps this default, until fromJSON or fromProto replaces
     * it.
     */
    private Period period = new Period(1, Period.Unit.HOUR);
    private LocalDateTime epoch = DEFAULT_EPOCH;

    /**
     * Used by Type.newSchedule, followed by fromJSON or fromProto.
     */
    protected RepeatSchedule()
    {
    }

    public RepeatSchedule(Period period)
    {
        this(null, Job.Action.START, period, DEFAULT_EPOCH);
    }

    public RepeatSchedule(Period period, LocalDateTime epoch)
    {
        this(null, Job.Action.START, period, epoch);
    }

    public RepeatSchedule(Job job, Job.Action action, Period period, LocalDateTime epoch)
    {
        super(job, action);
        this.period = period;
        // A null epoch becomes the default; the period is stored as given.
        this.epoch = epoch != null ? epoch : DEFAULT_EPOCH;
    }

    public Period getPeriod() { return period; }
    public LocalDateTime getEpoch() { return epoch; }

    @Override
    public Type getType() { return Type.REPEAT; }

    @Override
    public String getDefinition(TimeZone timeZone)
    {
        // The epoch is printed as its ISO local date-time text with the 'T' separator replaced by
        // a space.
        return epoch.equals(DEFAULT_EPOCH) ? Localise.format("every %1$s", period.toString())
                : Localise.format("every %1$s from %2$s", period.toString(), epoch.toString().replace('T', ' '));
    }

    @Override
    protected Date getStartTime()
    {
        // The epoch is read in the job's zone. A past epoch is a past start for the SimpleTrigger,
        // so Quartz counts whole intervals from it. With a midnight epoch and a one-hour period,
        // scheduling at 10:20 leads to a next fire time of 11:00, not 11:20.
        return Date.from(epoch.atZone(getTimeZone().toZoneId()).toInstant());
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder()
    {
        // The misfire instruction skips intervals missed while the scheduler was down, keeping the
        // epoch's phase.
        return SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(period.getMilliseconds()).repeatForever()
                .withMisfireHandlingInstructionNextWithRemainingCount();
    }

    @Override
    public JSONObject toJSON()
    {
        // The period is always written; the epoch only when it is not the default.
        JSONObject json = super.toJSON().put(JSON_PERIOD, period.toString(true));
        if (!epoch.equals(DEFAULT_EPOCH)) json.put(JSON_EPOCH, epoch.toString());
        return json;
    }

    @Override
    public RepeatSchedule fromJSON(JSONObject json) throws JSONException
    {
        super.fromJSON(json);
        try
        {
            // A bad period or epoch text is reported as a JSONException quoting the whole object.
            period = new Period(json.getString(JSON_PERIOD), Period.Unit.HOUR);
            // A missing epoch key means the default epoch.
            epoch = json.has(JSON_EPOCH) ? LocalDateTime.parse(json.getString(JSON_EPOCH)) : DEFAULT_EPOCH;
        }
        catch (IllegalArgumentException | DateTimeParseException e)
        {
            throw new JSONException(Localise.format("invalid repeat schedule %1$s - %2$s", json.toString(), e.getMessage()));
        }
        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto()
    {
        ProtoJob.RepeatSchedule.Builder builder = ProtoJob.RepeatSchedule.newBuilder().setPeriod(period.toProto());
        if (!epoch.equals(DEFAULT_EPOCH)) builder.setEpoch(epoch.toString());
        return super.toProto().setRepeatExt(builder);
    }

    @Override
    public RepeatSchedule fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The same bytes are parsed here for the extension and again in Schedule.fromProto for the
        // action.
        ProtoJob.RepeatSchedule proto = ProtoJob.Schedule.parseFrom(data).getRepeatExt();
        super.fromProto(data);
        period = new Period().fromProto(proto.getPeriod().toByteArray());
        try
        {
            // An epoch that does not parse is rethrown as InvalidProtocolBufferException, so
            // callers handle a single exception type.
            epoch = proto.hasEpoch() ? LocalDateTime.parse(proto.getEpoch()) : DEFAULT_EPOCH;
        }
        catch (DateTimeParseException e)
        {
            throw new InvalidProtocolBufferException(e.getMessage());
        }
        return this;
    }
}
