package com.melrelix.core.calendar;

import com.melrelix.core.job.Job;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.CalendarException;

/**
 * The calendar of a job in the job's time zone: the events of its inclusive iCalendars, less
 * those that start within an event of its exclusive ones.
 */
public class CalendarInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final String name;
    private final List<ICalendarInstance> inclusive = new ArrayList<>();
    private final List<ICalendarInstance> exclusive = new ArrayList<>();

    public CalendarInstance(String name)
    {
        this.name = name;
    }

    /**
     * Returns the name of the instance a job uses: its calendar and time zone, so jobs with both
     * the same share one.
     */
    public static String getInstanceName(Job job)
    {
        TimeZone timeZone = job.getTimeZone();

        return job.getCalendar() + "@" + (timeZone != null ? timeZone.getID() : "UTC");
    }

    public String getName()
    {
        return this.name;
    }

    public void addInclusiveCalendar(ICalendarInstance icalendar)
    {
        if (icalendar != null)
            this.inclusive.add(icalendar);
    }

    public void addExclusiveCalendar(ICalendarInstance icalendar)
    {
        if (icalendar != null)
            this.exclusive.add(icalendar);
    }

    public List<ICalendarInstance> getInclusiveCalendars()
    {
        return this.inclusive;
    }

    public List<ICalendarInstance> getExclusiveCalendars()
    {
        return this.exclusive;
    }

    /**
     * Returns the events that overlap a time range, as [start, end] in ms, sorted by start:
     * those of the inclusive iCalendars (once each) whose start is not within an event of an
     * exclusive one.
     *
     * @param from The start of the range (ms).
     * @param to   The end of the range (ms).
     */
    public List<long[]> getEvents(long from, long to) throws CalendarException
    {
        List<long[]> events = new ArrayList<>();
        List<long[]> excluded = new ArrayList<>();

        for (ICalendarInstance icalendar : this.inclusive)
            events.addAll(icalendar.getEvents(from, to));
        if (events.isEmpty())
            return events;
        for (ICalendarInstance icalendar : this.exclusive)
            excluded.addAll(icalendar.getEvents(events.stream().mapToLong(e -> e[0]).min().getAsLong(), to));

        events.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));

        List<long[]> result = new ArrayList<>();

        for (long[] event : events)
        {
            long[] last = result.isEmpty() ? null : result.get(result.size() - 1);

            if ((last == null || last[0] != event[0] || last[1] != event[1]) && !within(event[0], excluded))
                result.add(event);
        }
        return result;
    }

    /**
     * Returns the first event that starts at or after a time, or null if none starts within a
     * year and a day of it.
     */
    public long[] getNextEvent(long time) throws CalendarException
    {
        for (long[] event : getEvents(time, time + 366L * 24 * 3600 * 1000 + 1))
            if (event[0] >= time)
                return event;
        return null;
    }

    /**
     * Returns true if a time is within an event of the calendar.
     */
    public boolean contains(long time) throws CalendarException
    {
        return within(time, getEvents(time, time + 1));
    }

    private static boolean within(long time, List<long[]> events)
    {
        for (long[] event : events)
            if (time >= event[0] && time < event[1])
                return true;
        return false;
    }

    @Override
    public String toString()
    {
        return this.name;
    }
}
