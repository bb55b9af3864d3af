package com.melrelix.core.calendar;

import java.io.Serializable;
import java.net.URI;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.CalendarException;

/**
 * An iCalendar as seen from a time zone: its all-day and floating events happen in that zone.
 */
public class ICalendarInstance implements Serializable
{
    private static final long serialVersionUID = 1L;

    private ICalendarData data;
    private final TimeZone timeZone;

    public ICalendarInstance(ICalendarData data, TimeZone timeZone)
    {
        this.data = data;
        this.timeZone = timeZone;
    }

    public URI getURI()
    {
        return this.data.getURI();
    }

    public ICalendarData getData()
    {
        return this.data;
    }

    public TimeZone getTimeZone()
    {
        return this.timeZone;
    }

    /**
     * Takes a new version of the iCalendar.
     *
     * @return This instance.
     */
    public ICalendarInstance update(ICalendarData data)
    {
        this.data = data;
        return this;
    }

    /**
     * Returns the events that overlap a time range, as [start, end] in ms, sorted by start.
     */
    public List<long[]> getEvents(long from, long to) throws CalendarException
    {
        return this.data.getEvents(from, to, this.timeZone);
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof ICalendarInstance && this.data.equals(((ICalendarInstance) o).data)
            && this.timeZone.getID().equals(((ICalendarInstance) o).timeZone.getID());
    }

    @Override
    public int hashCode()
    {
        return this.data.hashCode() * 31 + this.timeZone.getID().hashCode();
    }

    @Override
    public String toString()
    {
        return this.data.getURI() + " " + this.timeZone.getID();
    }
}
