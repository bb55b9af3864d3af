package com.melrelix.core;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Time zones, and formatting of dates, times and durations.
 */
public class TimeUtils
{
    /** The default date and time pattern, in DateTimeFormatter syntax. */
    public static final String dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
    /** The pattern of a short date and time. */
    private static final String shortFormat = "yyyy-MM-dd HH:mm";
    /** The pattern of a full date and time, with seconds and zone. */
    private static final String fullFormat = "yyyy-MM-dd HH:mm:ss z";
    /** The pattern of a time of day. */
    private static final String timeFormat = "HH:mm";

    /** Every time zone Java knows, by id, in id order. */
    public static final Map<String, TimeZone> timeZones = getTimeZones();
    /** The UTC zone; the same instance as in timeZones. */
    public static final TimeZone timeZoneUTC = timeZones.get("UTC");

    private static Map<String, TimeZone> getTimeZones()
    {
        Map<String, TimeZone> zones = new TreeMap<>();

        for (String id : TimeZone.getAvailableIDs())
            zones.put(id, TimeZone.getTimeZone(id));
        return Collections.unmodifiableMap(zones);
    }

    /**
     * Returns the zone with this id, or null if there is none (unlike TimeZone.getTimeZone,
     * which gives GMT).
     */
    public static TimeZone getTimeZone(String id)
    {
        return timeZones.get(id);
    }

    /**
     * Formats a duration in milliseconds. Full gives words, as "1 hour 2 minutes 3.456 seconds";
     * otherwise it is short, as "1h 2m 3s" with the milliseconds dropped. Zero units are left out.
     */
    public static String formatDuration(long ms, boolean full)
    {
        long[] values = {ms / 86400000, ms / 3600000 % 24, ms / 60000 % 60};
        String[] units = {"day", "hour", "minute"};
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < values.length; i++)
            if (values[i] != 0)
                sb.append(full ? plural(values[i], units[i]) : values[i] + units[i].substring(0, 1)).append(' ');

        long seconds = ms / 1000 % 60;
        long millis = ms % 1000;
        if (!full)
        {
            if (seconds != 0 || sb.length() == 0)
                sb.append(seconds).append('s');
        }
        else if (millis != 0)
            sb.append(Localise.format("%1$d.%2$03d seconds", seconds, millis));
        else if (seconds != 0 || sb.length() == 0)
            sb.append(plural(seconds, "second"));
        return sb.toString().trim();
    }

    private static String plural(long value, String unit)
    {
        return Localise.format(value == 1 ? "%1$d " + unit : "%1$d " + unit + "s", value);
    }

    /**
     * Formats a time as a short date and time in a zone.
     */
    public static String format(long time, TimeZone timeZone)
    {
        return format(time, timeZone, false);
    }

    /**
     * Formats a time as a date and time in a zone, with seconds and the zone name when full.
     */
    public static String format(long time, TimeZone timeZone, boolean full)
    {
        return format(time, timeZone, full ? fullFormat : shortFormat);
    }

    /**
     * Formats a date as a short date and time in a zone.
     */
    public static String format(Date date, TimeZone timeZone)
    {
        return format(date.getTime(), timeZone, false);
    }

    /**
     * Formats the time of day, hours and minutes, in a zone.
     */
    public static String formatTime(long time, TimeZone timeZone)
    {
        return format(time, timeZone, timeFormat);
    }

    private static String format(long time, TimeZone timeZone, String pattern)
    {
        return DateTimeFormatter.ofPattern(pattern)
            .format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(time), timeZone.toZoneId()));
    }

    /**
     * Formats with a DateTimeFormatter pattern, using the default pattern instead when the
     * pattern is invalid or asks for a field the date does not have.
     */
    public static String formatDateTime(ZonedDateTime dateTime, String format, String defaultFormat)
    {
        try
        {
            return DateTimeFormatter.ofPattern(format).format(dateTime);
        }
        catch (IllegalArgumentException | DateTimeException e)
        {
            return DateTimeFormatter.ofPattern(defaultFormat).format(dateTime);
        }
    }

    /**
     * True when both times fall on the same calendar day in the zone.
     */
    public static boolean isSameDay(long time1, long time2, TimeZone timeZone)
    {
        return Instant.ofEpochMilli(time1).atZone(timeZone.toZoneId()).toLocalDate()
            .equals(Instant.ofEpochMilli(time2).atZone(timeZone.toZoneId()).toLocalDate());
    }
}
