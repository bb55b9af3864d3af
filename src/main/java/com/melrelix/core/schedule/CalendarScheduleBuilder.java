package com.melrelix.core.schedule;

import com.melrelix.core.job.Job;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

/**
 * A Quartz schedule builder whose trigger fires at the boundaries of a job's calendar events,
 * shifted by the schedule's offset. The events come from an {@link Events} source: the one given,
 * or the one the resolver (set by the server's calendar manager) finds for the schedule's job.
 */
public class CalendarScheduleBuilder extends FireTimeTrigger.Builder
{
    private static final long DAY = 24L * 3600 * 1000;
    private static final long WINDOW = 62 * DAY;
    private static final long HORIZON = 5 * 366 * DAY;

    /** Calendar events overlapping [from, to) as {start, end} epoch milliseconds. */
    public interface Events extends Serializable
    {
        List<long[]> getEvents(long from, long to);
    }

    private static volatile Function<Job, Events> resolver = job -> null;

    private CalendarScheduleBuilder(FireTimeTrigger.FireTimes fireTimes)
    {
        super(fireTimes);
    }

    /** Sets how a job's calendar events are found (e.g. job -> calendarInstance::getEvents). */
    public static void setResolver(Function<Job, Events> resolver)
    {
        CalendarScheduleBuilder.resolver = resolver;
    }

    public static CalendarScheduleBuilder calendarSchedule(CalendarSchedule schedule)
    {
        return new CalendarScheduleBuilder(after ->
        {
            Events events = schedule.getJob() != null ? resolver.apply(schedule.getJob()) : null;
            return events != null ? getFireTimeAfter(schedule, events, after) : null;
        });
    }

    public static CalendarScheduleBuilder calendarSchedule(CalendarSchedule schedule, Events events)
    {
        return new CalendarScheduleBuilder(after -> getFireTimeAfter(schedule, events, after));
    }

    /** The first shifted event boundary strictly after a time, or null within five years. */
    public static Date getFireTimeAfter(CalendarSchedule schedule, Events events, Date after)
    {
        long offset = schedule.getOffset().getMilliseconds();
        CalendarSchedule.Boundary boundary = schedule.getBoundary();
        CalendarSchedule.Direction direction = schedule.getOffsetDirection();
        long startShift = direction == CalendarSchedule.Direction.AFTER || direction == CalendarSchedule.Direction.INSIDE ? offset : -offset;
        long endShift = direction == CalendarSchedule.Direction.AFTER || direction == CalendarSchedule.Direction.OUTSIDE ? offset : -offset;
        long time = after.getTime();
        for (long from = time - offset - DAY; from < time + HORIZON; from += WINDOW)
        {
            long best = Long.MAX_VALUE;
            for (long[] event : events.getEvents(from, from + WINDOW + 2 * offset + DAY))
            {
                if (boundary != CalendarSchedule.Boundary.END && event[0] + startShift > time) best = Math.min(best, event[0] + startShift);
                if (boundary != CalendarSchedule.Boundary.START && event[1] + endShift > time) best = Math.min(best, event[1] + endShift);
            }
            if (best < from + WINDOW) return new Date(best);
        }
        return null;
    }
}
