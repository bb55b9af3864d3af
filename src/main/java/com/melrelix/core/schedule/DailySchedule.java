/*
 * Describes a schedule that fires at one time of day on chosen days of the week, and builds a
 * Quartz cron trigger in the job's time zone from it. The days are kept as a list of Day values:
 * consolidated in the constructor, then expanded again when the cron expression is built. The JSON
 * and protobuf readers call the Schedule base first, then refill the time and the days, falling
 * back to DAILY when the list comes back empty.
 */
package com.melrelix.core.schedule;

import com.melrelix.core.Day;
import com.melrelix.core.Localise;
import com.melrelix.core.StringUtils;
import com.melrelix.core.Time;
import com.melrelix.core.job.Job;
import com.melrelix.messaging.proto.ProtoCore;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.ScheduleBuilder;

/**
 * At a time of day on some days of the week.
 */
public class DailySchedule extends Schedule
{
    public static final String JSON_TIME = "time";
    public static final String JSON_DAYS = "days";

    private Time time = new Time();
    /**
     * The reference is final but the list is mutable. It starts as DAILY, so a no-argument
     * instance fires every day. getDays returns this list itself.
     */
    private final List<Day> days = new ArrayList<>(List.of(Day.DAILY));

    protected DailySchedule()
    {
    }

    public DailySchedule(Time time, Set<Day> days)
    {
        this(null, Job.Action.START, time, days);
    }

    public DailySchedule(Job job, Job.Action action, Time time, Collection<Day> days)
    {
        super(job, action);
        this.time = time;
        // Cleared first, so the DAILY default does not stay next to the given days.
        this.days.clear();
        this.days.addAll(Day.consolidateDays(days));
    }

    public Time getTime() { return time; }
    public Collection<Day> getDays() { return days; }

    @Override
    public Type getType() { return Type.DAILY; }

    /** The Quartz cron expression: seconds, minutes, hours, any day of month, every month, days. */
    public String getExpression()
    {
        // Expanded days become cron day names. With none, or exactly the set of DAILY, the field
        // is "*", so 08:30:00 daily gives "0 30 8 ? * *". Quartz needs "?" in one of the two day
        // fields.
        Set<Day> expanded = Day.expandDays(days);
        String dow = expanded.isEmpty() || expanded.equals(Day.DAILY.getDays()) ? "*" : StringUtils.join(",", cronDays(expanded));
        return String.format("%d %d %d ? * %s", time.getSecond(), time.getMinute(), time.getHour(), dow);
    }

    private static List<String> cronDays(Set<Day> days)
    {
        List<String> list = new ArrayList<>();
        for (Day day : days) list.addAll(day.getCronDays());
        return list;
    }

    @Override
    public String getDefinition(TimeZone timeZone)
    {
        List<String> names = new ArrayList<>();
        // DAILY is shown by its abbreviation, and other days by their name.
        for (Day day : days) names.add(day == Day.DAILY ? day.getAbbreviation() : day.getName());
        return Localise.format("%1$s at %2$s", StringUtils.join(", ", names), time.toString());
    }

    @Override
    public ScheduleBuilder<?> getScheduleBuilder()
    {
        return CronScheduleBuilder.cronSchedule(getExpression()).inTimeZone(getTimeZone());
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = super.toJSON();
        json.put(JSON_TIME, time.toString());
        JSONArray array = new JSONArray();
        // Days are stored by enum name, and fromJSON reads them back with valueOf on the
        // upper-cased text.
        for (Day day : days) array.put(day.name());
        json.put(JSON_DAYS, array);
        return json;
    }

    @Override
    public DailySchedule fromJSON(JSONObject json) throws JSONException
    {
        super.fromJSON(json);
        try
        {
            time = new Time(json.getString(JSON_TIME));
            days.clear();
            JSONArray array = json.optJSONArray(JSON_DAYS);
            // An unknown day name throws IllegalArgumentException, which becomes a JSONException
            // carrying the JSON text and the cause.
            for (int i = 0; array != null && i < array.length(); i++) days.add(Day.valueOf(array.getString(i).toUpperCase()));
            // A missing or empty array means every day.
            if (days.isEmpty()) days.add(Day.DAILY);
        }
        catch (IllegalArgumentException e)
        {
            throw new JSONException(Localise.format("invalid daily schedule %1$s - %2$s", json.toString(), e.getMessage()));
        }
        return this;
    }

    @Override
    public ProtoJob.Schedule.Builder toProto()
    {
        ProtoJob.DailySchedule.Builder builder = ProtoJob.DailySchedule.newBuilder().setTime(time.toProto());
        for (Day day : days) builder.addDays(day.toProto());
        return super.toProto().setDailyExt(builder);
    }

    @Override
    public DailySchedule fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoJob.DailySchedule proto = ProtoJob.Schedule.parseFrom(data).getDailyExt();
        super.fromProto(data);
        // The time is decoded from the bytes of its nested message.
        time = new Time().fromProto(proto.getTime().toByteArray());
        days.clear();
        for (ProtoCore.Day day : proto.getDaysList()) days.add(Day.fromProto(day));
        // Same fallback as fromJSON: no stored days means DAILY.
        if (days.isEmpty()) days.add(Day.DAILY);
        return this;
    }
}
