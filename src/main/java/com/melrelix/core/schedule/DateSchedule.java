/*
 * Describes a one-off schedule at a local date and time, and builds a Quartz simple trigger that
 * fires once at that moment in the job's time zone. The date and time travel as LocalDateTime ISO
 * text in both JSON and protobuf. Each reader calls the Schedule base before reading that text.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Localise;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;

/**
 * Once, at a date and time in the job's time zone.
 */
public class DateSchedule extends Schedule
{
    public static final String JSON_DATE_TIME = "dateTime";
    /**
     * Used only for the display text in getDefinition. The stored forms use LocalDateTime.toString
     * instead.
     */
    private static final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds until the constructor or a reader sets the real value.
     */
    private LocalDateTime dateTime = LocalDateTime.of(2000, 1, 1, 0, 0);

    protected DateSchedule()
    {
    }

    public DateSchedule(LocalDateTime dateTime)
    {
        this(null, Job.Action.START, dateTime);
    }

    public DateSchedule(Job job, Job.Action action, LocalDateTime dateTime)
    {
        super(job, action);
        this.dateTime = dateTime;
    }

    public LocalDateTime getDateTime() { return dateTime; }

    @Override
    public Type getType() { return Type.DATE; }

    @Override
    public String getDefinition(TimeZone timeZone)
    {
        return Localise.format("on %1$s", dateTime.format(format));
    }

    /** The date and time in the job's time zone. */
    @Override
    protected Date getStartTime()
    {
        // In a daylight-saving gap, atZone moves the time forward by the gap's length. In an
        // overlap, it takes the earlier offset.
        return Date.from(dateTime.atZone(getTimeZone().toZoneId()).toInstant());
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder()
    {
        // A repeat count of 0 fires once. If the start time has already passed when the trigger is
        // scheduled, Quartz fires it at once instead of skipping it.
        return SimpleScheduleBuilder.simpleSchedule().withRepeatCount(0).withMisfireHandlingInstructionFireNow();
    }

    @Override
    public JSONObject toJSON()
    {
        // LocalDateTime.toString omits zero seconds, writing nine o'clock as "T09:00", and parse
        // accepts that shorter form.
        return super.toJSON().put(JSON_DATE_TIME, dateTime.toString());
    }

    @Override
    public DateSchedule fromJSON(JSONObject json) throws JSONException
    {
        super.fromJSON(json);
        try
        {
            dateTime = LocalDateTime.parse(json.getString(JSON_DATE_TIME));
        }
        catch (DateTimeParseException e)
        {
            // Bad text becomes a JSONException naming the key and the raw value. A missing key
            // makes getString throw before this point.
            throw new JSONException(Localise.format("invalid %1$s - %2$s", JSON_DATE_TIME, json.getString(JSON_DATE_TIME)));
        }
        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto()
    {
        return super.toProto().setDateExt(ProtoJob.DateSchedule.newBuilder().setDateTime(dateTime.toString()));
    }

    @Override
    public DateSchedule fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        // The extension is parsed from the same bytes before the base reads them.
        ProtoJob.DateSchedule proto = ProtoJob.Schedule.parseFrom(data).getDateExt();
        super.fromProto(data);
        try
        {
            dateTime = LocalDateTime.parse(proto.getDateTime());
        }
        catch (DateTimeParseException e)
        {
            // Stored text that does not parse is reported as a protobuf error with the parser's
            // message.
            throw new InvalidProtocolBufferException(e.getMessage());
        }
        return this;
    }
}
