/*
 * Holds an iCalendar's text with its name, description and load times, read from a URL or, for the
 * "melrelix" scheme, from calendars generated in static fields and registered in defaultCalendars.
 * update fetches and parses the text and replaces the stored state only when the text changed. The
 * parsed calendar is transient and rebuilt lazily by getCalendar, which getEvents uses to expand
 * recurrences into millisecond [start, end] pairs, moving all-day and floating times into a given
 * zone. The object persists as a protobuf message named by a hash of its URI.
 */
package com.melrelix.core.calendar;

import com.melrelix.core.Localise;
import com.melrelix.core.Name;
import com.melrelix.messaging.PersistMessage;
import com.melrelix.messaging.proto.ProtoCalendar;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.CalendarException;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.component.VEvent;

/**
 * An iCalendar loaded from its URI. The built-in calendars (scheme "melrelix:") are made here,
 * without any network access.
 */
public class ICalendarData implements PersistMessage<ICalendarData>, Serializable
{
    private static final long serialVersionUID = 1L;

    /** The message tag. */
    public static final String MESSAGE_TAG = "icalendar";
    /** The scheme of the built-in calendars. */
    public static final String SCHEME = "melrelix";
    /** The timeout of a download (ms). */
    private static final int TIMEOUT = 30000;
    /** The longest event looked back for (ms): a month-long event may start before the range. */
    private static final long MARGIN = 400L * 24 * 3600 * 1000;

    /**
     * Static initialisers run in textual order, so these properties are set before the built-in
     * calendars below are parsed; values already set by the user are kept.
     */
    static
    {
        // ical4j: a plain map for its time zone cache, and no time zone downloads.
        if (System.getProperty("net.fortuna.ical4j.timezone.cache.impl") == null)
            System.setProperty("net.fortuna.ical4j.timezone.cache.impl", "net.fortuna.ical4j.util.MapTimeZoneCache");
        if (System.getProperty("net.fortuna.ical4j.timezone.update.enabled") == null)
            System.setProperty("net.fortuna.ical4j.timezone.update.enabled", "false");
    }

    /** The built-in calendars by URI. */
    public static final Map<URI, ICalendarData> defaultCalendars = new LinkedHashMap<>();

    /**
     * These fields must stay below defaultCalendars, because each constructor call puts itself
     * into that map, which would still be null if it were declared later.
     */
    public static final ICalendarData DAILY = builtIn("Daily", "Every day", event("20000101", "20000102", "FREQ=DAILY"));
    public static final ICalendarData WEEKDAY = builtIn("Weekday", "Monday to Friday", event("20000103", "20000104", "FREQ=WEEKLY;BYDAY=MO,TU,WE,TH,FR"));
    public static final ICalendarData WEEKEND = builtIn("Weekend", "Saturday and Sunday", event("20000101", "20000102", "FREQ=WEEKLY;BYDAY=SA,SU"));
    public static final ICalendarData JANUARY = month("January", 1, 31);
    // February: 29 days every 4 years from 2000 except 2100, 28 days in the other years.
    public static final ICalendarData FEBRUARY = builtIn("February", "The month of February",
        event("20000201", "20000301", "FREQ=YEARLY;INTERVAL=4;UNTIL=20960201") + event("21040201", "21040301", "FREQ=YEARLY;INTERVAL=4")
        + event("20010201", "20010301", "FREQ=YEARLY;INTERVAL=4") + event("20020201", "20020301", "FREQ=YEARLY;INTERVAL=4")
        + event("20030201", "20030301", "FREQ=YEARLY;INTERVAL=4") + event("21000201", "21000301", null));
    public static final ICalendarData MARCH = month("March", 3, 31);
    public static final ICalendarData APRIL = month("April", 4, 30);
    public static final ICalendarData MAY = month("May", 5, 31);
    public static final ICalendarData JUNE = month("June", 6, 30);
    public static final ICalendarData JULY = month("July", 7, 31);
    public static final ICalendarData AUGUST = month("August", 8, 31);
    public static final ICalendarData SEPTEMBER = month("September", 9, 30);
    public static final ICalendarData OCTOBER = month("October", 10, 31);
    public static final ICalendarData NOVEMBER = month("November", 11, 30);
    public static final ICalendarData DECEMBER = month("December", 12, 31);

    private URI uri;
    private String name;
    private String description = "";
    /** When the content last changed (ms). */
    private long lastModified;
    /** When it was last loaded (ms). */
    private long lastRefreshed;
    /** The iCalendar text. */
    private String data;
    /** The parsed iCalendar. */
    private transient net.fortuna.ical4j.model.Calendar calendar;

    /**
     * Creates an empty iCalendar, for decoding.
     */
    public ICalendarData()
    {
    }

    /**
     * Loads an iCalendar.
     *
     * @param uri The URI (http, https, file or melrelix).
     * @throws CalendarException It could not be loaded or parsed.
     */
    public ICalendarData(URI uri) throws CalendarException
    {
        // The URI text serves as the name until update finds a non-empty X-WR-CALNAME.
        this.uri = uri;
        this.name = uri.toString();
        // A failed load or parse makes the constructor throw, so no half-loaded instance escapes.
        update();
    }

    /**
     * Used only by builtIn. Parsing here checks the generated text, so bad text fails when the
     * class loads. The parsed result is not kept, so the first getCalendar parses it again.
     * lastModified and lastRefreshed stay 0.
     */
    private ICalendarData(URI uri, String name, String description, String data)
    {
        this.uri = uri;
        this.name = name;
        this.description = description;
        this.data = data;
        parse(data);
        defaultCalendars.put(uri, this);
    }

    private static ICalendarData builtIn(String name, String description, String events)
    {
        String data = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//MelreLix//Built-in calendars//EN\r\n"
            + "X-WR-CALNAME:" + name + "\r\nX-WR-CALDESC:" + description + "\r\n" + events + "END:VCALENDAR\r\n";

        // The URI is the scheme plus the lower-cased name, so "Daily" becomes "melrelix:daily",
        // the key update later looks up.
        return new ICalendarData(URI.create(SCHEME + ":" + name.toLowerCase()), name, description, data);
    }

    private static ICalendarData month(String name, int month, int days)
    {
        String start = String.format("2000%02d01", month);
        // December's end rolls over into January of the next year, because month + 1 would be 13.
        String end = month == 12 ? "20010101" : String.format("2000%02d01", month + 1);

        return builtIn(name, "The month of " + name, event(start, end, "FREQ=YEARLY"));
    }

    /** Returns an all-day VEVENT; end is exclusive. */
    private static String event(String start, String end, String rule)
    {
        // The UID is built from the start and the rule's hashCode, or 0 with no rule, and DTSTAMP
        // is fixed. The generated text is therefore identical on every run, which keeps update's
        // text comparison stable.
        return "BEGIN:VEVENT\r\nUID:" + start + "-" + (rule != null ? rule.hashCode() : 0) + "@melrelix\r\nDTSTAMP:20000101T000000Z\r\n"
            + "DTSTART;VALUE=DATE:" + start + "\r\nDTEND;VALUE=DATE:" + end + "\r\n"
            + (rule != null ? "RRULE:" + rule + "\r\n" : "") + "END:VEVENT\r\n";
    }

    public URI getURI()
    {
        return this.uri;
    }

    public String getName()
    {
        return this.name;
    }

    public String getDescription()
    {
        return this.description;
    }

    public long getLastModified()
    {
        return this.lastModified;
    }

    public long getLastRefreshed()
    {
        return this.lastRefreshed;
    }

    public String getData()
    {
        return this.data;
    }

    public boolean isBuiltIn()
    {
        // Only the scheme decides this, so any "melrelix:" URI counts as built-in even when it is
        // not registered.
        return SCHEME.equals(this.uri.getScheme());
    }

    /**
     * Loads the iCalendar again from its URI.
     *
     * @return True if its content changed.
     * @throws CalendarException It could not be loaded or parsed.
     */
    public boolean update() throws CalendarException
    {
        String text;

        if (isBuiltIn())
        {
            // Built-in text comes from the registry without network access, and an unknown
            // built-in URI throws.
            ICalendarData builtIn = defaultCalendars.get(this.uri);

            if (builtIn == null)
                throw new CalendarException(Localise.format("No such calendar %1$s", this.uri));
            text = builtIn.data;
        }
        else
            text = load(this.uri);

        // Parsing happens before any field changes, so a load or parse failure leaves data,
        // calendar and both times as they were.
        net.fortuna.ical4j.model.Calendar parsed = parse(text);

        // lastRefreshed moves on every successful load, but lastModified moves only when the text
        // differs.
        this.lastRefreshed = System.currentTimeMillis();
        if (text.equals(this.data))
            return false;

        this.data = text;
        this.calendar = parsed;
        this.lastModified = this.lastRefreshed;

        Property name = parsed.getProperty("X-WR-CALNAME");
        Property description = parsed.getProperty("X-WR-CALDESC");

        // The name is kept when the property is missing or empty, but the description is replaced
        // even by an empty value.
        if (name != null && !name.getValue().isEmpty())
            this.name = name.getValue();
        if (description != null)
            this.description = description.getValue();
        return true;
    }

    private static String load(URI uri) throws CalendarException
    {
        try
        {
            URLConnection connection = uri.toURL().openConnection();

            // Both connecting and each read are limited to 30 seconds.
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (InputStream in = connection.getInputStream())
            {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new CalendarException(Localise.format("Could not load %1$s - %2$s", uri, e.getMessage()));
        }
    }

    private static net.fortuna.ical4j.model.Calendar parse(String text) throws CalendarException
    {
        try
        {
            return new CalendarBuilder().build(new StringReader(text));
        }
        catch (IOException | ParserException e)
        {
            throw new CalendarException(Localise.format("Invalid iCalendar - %1$s", e.getMessage()));
        }
    }

    /**
     * Returns the parsed iCalendar.
     */
    public synchronized net.fortuna.ical4j.model.Calendar getCalendar() throws CalendarException
    {
        // Synchronised so that concurrent callers share one parse. The result stays null when
        // there is no data, as in an instance made by the no-argument constructor before fromProto
        // runs.
        if (this.calendar == null && this.data != null)
            this.calendar = parse(this.data);
        return this.calendar;
    }

    /**
     * Returns the events that overlap a time range, as [start, end] in ms, sorted by start.
     * All-day and floating times are taken in the time zone given.
     *
     * @param from     The start of the range (ms).
     * @param to       The end of the range (ms).
     * @param timeZone The time zone.
     */
    public List<long[]> getEvents(long from, long to, TimeZone timeZone) throws CalendarException
    {
        List<long[]> events = new ArrayList<>();
        net.fortuna.ical4j.model.Calendar calendar = getCalendar();

        if (calendar == null)
            return events;

        // The range is widened by MARGIN on both sides so that long events starting before from,
        // and instances shifted by the zone mapping, are still generated; the exact overlap test
        // below trims them.
        Period range = new Period(new DateTime(from - MARGIN), new DateTime(to + MARGIN));

        for (Object o : calendar.getComponents(Component.VEVENT))
        {
            VEvent event = (VEvent) o;

            if (event.getStartDate() == null)
                continue;

            Date start = event.getStartDate().getDate();
            // All-day dates are read as UTC wall-clock times. UTC or zoned date-times are fixed
            // instants (null). Floating times are read in the system default zone. toTime then
            // moves non-fixed times into timeZone.
            ZoneId local = !(start instanceof DateTime) ? ZoneOffset.UTC
                : ((DateTime) start).isUtc() || ((DateTime) start).getTimeZone() != null ? null : ZoneId.systemDefault();

            for (Period period : event.calculateRecurrenceSet(range))
            {
                long s = toTime(period.getStart(), local, timeZone);
                long e = toTime(period.getEnd(), local, timeZone);

                // Ends are exclusive, so an event ending exactly at from, or starting exactly at
                // to, is left out.
                if (e > from && s < to)
                    events.add(new long[]{s, e});
            }
        }
        // Sorted by start, then by end, which is the order CalendarInstance relies on to drop
        // adjacent duplicates.
        events.sort((a, b) -> a[0] != b[0] ? Long.compare(a[0], b[0]) : Long.compare(a[1], b[1]));
        return events;
    }

    /**
     * Returns a time: as it is for a fixed time, or as the same wall-clock time in the time zone
     * for an all-day or floating one.
     */
    private static long toTime(java.util.Date date, ZoneId local, TimeZone timeZone)
    {
        if (local == null)
            return date.getTime();

        // Example: midnight read in UTC becomes midnight in timeZone, so for a zone two hours
        // ahead of UTC the result is 7,200,000 ms before the UTC instant.
        LocalDateTime wallClock = LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), local);

        return wallClock.atZone(timeZone.toZoneId()).toInstant().toEpochMilli();
    }

    @Override
    public Name getPersistName()
    {
        try
        {
            StringBuilder s = new StringBuilder("/");

            // The name is "/" followed by 40 hex digits of the SHA-1 of the URI, so it depends
            // only on the URI and survives reloads.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(this.uri.toString().getBytes(StandardCharsets.UTF_8)))
                s.append(String.format("%02x", b));
            return Name.parse(s.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getMessageTag()
    {
        return MESSAGE_TAG;
    }

    @Override
    public ProtoCalendar.ICalendar.Builder toProto()
    {
        // Protobuf builders reject null in setters, so the optional fields below are set only when
        // present.
        ProtoCalendar.ICalendar.Builder builder = ProtoCalendar.ICalendar.newBuilder()
            .setUri(this.uri.toString())
            .setLastModified(this.lastModified)
            .setLastRefreshed(this.lastRefreshed);

        if (this.name != null)
            builder.setName(this.name);
        if (this.description != null)
            builder.setDescription(this.description);
        if (this.data != null)
            builder.setData(this.data);
        return builder;
    }

    @Override
    public ICalendarData fromProto(byte[] data) throws InvalidProtocolBufferException
    {
        ProtoCalendar.ICalendar proto = ProtoCalendar.ICalendar.parseFrom(data);

        this.uri = URI.create(proto.getUri());
        // A missing name falls back to the URI. The calendar is cleared so that getCalendar parses
        // the new data.
        this.name = proto.hasName() ? proto.getName() : this.uri.toString();
        this.description = proto.getDescription();
        this.lastModified = proto.getLastModified();
        this.lastRefreshed = proto.getLastRefreshed();
        this.data = proto.hasData() ? proto.getData() : null;
        this.calendar = null;
        return this;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal only with the same URI and the same text; String.valueOf lets null data on both
        // sides compare equal. hashCode uses only the URI, which equal objects share.
        return o instanceof ICalendarData && this.uri.equals(((ICalendarData) o).uri)
            && String.valueOf(this.data).equals(String.valueOf(((ICalendarData) o).data));
    }

    @Override
    public int hashCode()
    {
        return this.uri.hashCode();
    }

    @Override
    public String toString()
    {
        // The description is skipped when empty, as it is after fromProto with no description set.
        return this.name + (this.description.isEmpty() ? "" : " - " + this.description) + " (" + this.uri + ")";
    }
}
