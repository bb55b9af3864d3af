/*
 * Checks the events built into ICalendarData (weekdays, weekends, daily and single months) and
 * their combination in a CalendarInstance. getEvents returns [start, end] pairs in epoch
 * milliseconds for a range in a given time zone. The helper at gives local midnight of a day as
 * epoch milliseconds, and local turns one back into a zoned date-time for checks.
 */
package com.melrelix.core.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ICalendarDataTest
{
    private static final TimeZone SYDNEY = TimeZone.getTimeZone("Australia/Sydney");

    private static long at(int year, int month, int day, TimeZone timeZone)
    {
        return LocalDate.of(year, month, day).atStartOfDay(timeZone.toZoneId()).toInstant().toEpochMilli();
    }

    private static ZonedDateTime local(long time, TimeZone timeZone)
    {
        return ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(time), timeZone.toZoneId());
    }

    /**
     * Each event runs from local midnight to the next local midnight. plusDays keeps the local
     * time, so a day with a clock change still compares equal.
     */
    @Test
    void weekdayHasOneWholeDayEventPerWorkingDayAndNoneAtTheWeekend()
    {
        // Monday 2024-03-04 to Monday 2024-03-18 in Sydney: two working weeks.
        List<long[]> events = ICalendarData.WEEKDAY.getEvents(at(2024, 3, 4, SYDNEY), at(2024, 3, 18, SYDNEY), SYDNEY);

        // Two weeks hold 2 × 5 = 10 weekdays. An eleventh event would mean the Monday that ends
        // the range was included.
        assertEquals(10, events.size());
        for (long[] event : events)
        {
            ZonedDateTime start = local(event[0], SYDNEY);

            assertNotEquals(DayOfWeek.SATURDAY, start.getDayOfWeek());
            assertNotEquals(DayOfWeek.SUNDAY, start.getDayOfWeek());
            assertEquals(0, start.getHour());
            assertEquals(start.plusDays(1).toInstant().toEpochMilli(), event[1]);
        }
    }

    @Test
    void weekendAndDailyFollowTheirDays()
    {
        TimeZone utc = TimeZone.getTimeZone("UTC");
        // One week from a Monday to the next Monday holds one Saturday and one Sunday, returned in
        // that order, and seven daily events.
        List<long[]> weekend = ICalendarData.WEEKEND.getEvents(at(2024, 3, 4, utc), at(2024, 3, 11, utc), utc);

        assertEquals(2, weekend.size());
        assertEquals(DayOfWeek.SATURDAY, local(weekend.get(0)[0], utc).getDayOfWeek());
        assertEquals(DayOfWeek.SUNDAY, local(weekend.get(1)[0], utc).getDayOfWeek());
        assertEquals(7, ICalendarData.DAILY.getEvents(at(2024, 3, 4, utc), at(2024, 3, 11, utc), utc).size());
    }

    @Test
    void monthsSpanTheirMonth()
    {
        // The two-year range holds two Februaries. Each event runs from local midnight on the
        // first of February to local midnight on the first of March.
        List<long[]> february = ICalendarData.FEBRUARY.getEvents(at(2023, 1, 1, SYDNEY), at(2025, 1, 1, SYDNEY), SYDNEY);

        assertEquals(2, february.size());
        assertEquals(at(2023, 2, 1, SYDNEY), february.get(0)[0]);
        assertEquals(at(2023, 3, 1, SYDNEY), february.get(0)[1]);
        assertEquals(at(2024, 2, 1, SYDNEY), february.get(1)[0]);
        assertEquals(at(2024, 3, 1, SYDNEY), february.get(1)[1]);
        // A range starting mid-year has its first December event begin at midnight on the first of
        // December.
        assertEquals(at(2024, 12, 1, SYDNEY), ICalendarData.DECEMBER.getEvents(at(2024, 6, 1, SYDNEY), at(2025, 6, 1, SYDNEY), SYDNEY).get(0)[0]);
    }

    @Test
    void builtInCalendarsNeedNoNetwork()
    {
        // A built-in calendar URI resolves to its name without network access. update returns
        // false, and the URI is a key of defaultCalendars.
        ICalendarData weekday = new ICalendarData(URI.create("melrelix:weekday"));

        assertEquals("Weekday", weekday.getName());
        assertFalse(weekday.update());
        assertTrue(ICalendarData.defaultCalendars.containsKey(weekday.getURI()));
    }

    @Test
    void calendarInstanceLeavesOutExcludedEvents()
    {
        // Daily events with the weekend excluded give 10 events over two weeks. The first event
        // starts on the opening Monday.
        CalendarInstance instance = new CalendarInstance("/calendars/daily@Australia/Sydney");

        instance.addInclusiveCalendar(new ICalendarInstance(ICalendarData.DAILY, SYDNEY));
        instance.addExclusiveCalendar(new ICalendarInstance(ICalendarData.WEEKEND, SYDNEY));

        List<long[]> events = instance.getEvents(at(2024, 3, 4, SYDNEY), at(2024, 3, 18, SYDNEY));

        assertEquals(10, events.size());
        assertEquals(at(2024, 3, 4, SYDNEY), events.get(0)[0]);
        // Friday 8 March is followed by Monday 11 March.
        assertEquals(at(2024, 3, 11, SYDNEY), instance.getNextEvent(at(2024, 3, 8, SYDNEY) + 1)[0]);
        // One hour into a Tuesday lies inside an event, and one hour into a Saturday does not.
        assertTrue(instance.contains(at(2024, 3, 5, SYDNEY) + 3600000));
        assertFalse(instance.contains(at(2024, 3, 9, SYDNEY) + 3600000));
    }
}
