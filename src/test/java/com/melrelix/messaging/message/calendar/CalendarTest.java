/*
 * Checks that a Calendar comes back from a MessageSerializer round trip as an equal but distinct
 * object. The copy keeps its name, description, inclusive and exclusive URIs and last-updated
 * time. The combined list returned by getCalendars gives inclusive URIs before exclusive ones. The
 * message tag the serializer uses for the class is also checked.
 */
package com.melrelix.messaging.message.calendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.melrelix.core.Name;
import com.melrelix.messaging.MessageSerializer;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class CalendarTest
{
    @Test
    void survivesTheSerializerRoundTrip() throws Exception
    {
        Calendar calendar = new Calendar(Name.parse("/calendars/work"), "Working days");

        calendar.addInclusiveCalendar(URI.create("melrelix:weekday"));
        calendar.addExclusiveCalendar(URI.create("https://example.org/holidays.ics"));
        // A fixed epoch-millisecond value, so that an exact comparison after the round trip is
        // possible.
        calendar.setLastUpdated(1700000000000L);

        MessageSerializer serializer = new MessageSerializer();
        // The copy is rebuilt from the written form, not handed back as the same object.
        Calendar copy = (Calendar) serializer.read(serializer.write(calendar));

        assertNotSame(calendar, copy);
        // Equality is checked as well as each field, so equals covers the state that was
        // serialized.
        assertEquals(calendar, copy);
        assertEquals(Name.parse("/calendars/work"), copy.getName());
        assertEquals("Working days", copy.getDescription());
        assertEquals(List.of(URI.create("melrelix:weekday")), copy.getInclusiveCalendars());
        assertEquals(List.of(URI.create("https://example.org/holidays.ics")), copy.getExclusiveCalendars());
        assertEquals(1700000000000L, copy.getLastUpdated());
        // getCalendars joins both lists, inclusive URIs first and then exclusive ones. Its result
        // is copied into a List for comparison.
        assertEquals(Arrays.asList(URI.create("melrelix:weekday"), URI.create("https://example.org/holidays.ics")), List.copyOf(copy.getCalendars()));
        // The serializer names Calendar messages by this tag.
        assertEquals("calendar", MessageSerializer.getMessageTag(Calendar.class));
    }
}
