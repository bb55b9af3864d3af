/*
 * Checks, for each kind of schedule, the next fire time its Quartz trigger gives after a start
 * instant. Both the start and the expected time are read as Sydney wall-clock times. The helper
 * next attaches the schedule to a job in that zone, turns the local start into a Date, asks the
 * trigger and moves the answer back into Sydney, so each assertion compares zoned times. The
 * calendar case drives CalendarScheduleBuilder directly with a stub event source, then once
 * through the trigger with a static resolver that it sets and afterwards resets.
 */
package com.melrelix.core.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrelix.core.City;
import com.melrelix.core.Day;
import com.melrelix.core.Name;
import com.melrelix.core.Period;
import com.melrelix.core.Time;
import com.melrelix.core.job.CustomJob;
import com.melrelix.core.job.Job;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/** Next fire time after an instant, in a job's time zone, for each kind of schedule. */
class ScheduleTest
{
    /**
     * Every local time in the tests, both the starts and the expected results, is read in this
     * zone.
     */
    private static final String ZONE = "Australia/Sydney";

    private static ZonedDateTime next(Schedule schedule, String after)
    {
        // The schedule is added to a job whose time zone is Sydney, and the trigger is then taken
        // from the schedule, so the fire time is worked out in that zone.
        Job job = new CustomJob(Name.parse("/test/job")).setTimeZone(TimeZone.getTimeZone(ZONE));
        job.addSchedule(schedule);
        // The local start is fixed to an instant in Sydney and turned into a Date, which is what
        // getFireTimeAfter takes.
        Date date = Date.from(LocalDateTime.parse(after).atZone(ZoneId.of(ZONE)).toInstant());
        // The Date returned by the trigger is moved back into Sydney, so it compares equal to
        // values built by at.
        return schedule.getTrigger().getFireTimeAfter(date).toInstant().atZone(ZoneId.of(ZONE));
    }

    private static ZonedDateTime at(String local)
    {
        // Gives the same zone as next returns, so assertEquals on ZonedDateTime matches both the
        // instant and the zone.
        return LocalDateTime.parse(local).atZone(ZoneId.of(ZONE));
    }

    /**
     * 1 March 2031 is a Saturday, so the first weekday 09:30 after noon that day is Monday 3
     * March.
     */
    @Test
    void cron() throws Exception
    {
        // 5-field Unix form, weekdays at 09:30
        assertEquals(at("2031-03-03T09:30"), next(new CronSchedule("30 9 * * 1-5"), "2031-03-01T12:00"));
    }

    @Test
    void daily()
    {
        // The start is Sunday 2 March at midnight, so the first Tuesday or Thursday is Tuesday the
        // 4th.
        assertEquals(at("2031-03-04T07:15"), next(new DailySchedule(new Time("07:15"), Set.of(Day.TUESDAY, Day.THURSDAY)), "2031-03-02T00:00"));
        // By 08:00 on 1 March that day's 07:15 has passed, so the firing moves to the next day.
        assertEquals(at("2031-03-02T07:15"), next(new DailySchedule(new Time("07:15"), Set.of(Day.DAILY)), "2031-03-01T08:00"));
    }

    /**
     * March 2031 starts on a Saturday, so its Mondays fall on the 3rd and 10th, and the second
     * Monday is the 10th.
     */
    @Test
    void monthly()
    {
        // 2nd Monday
        assertEquals(at("2031-03-10T06:00"), next(new MonthlySchedule(new Time("06:00"), Day.MONDAY, 2), "2031-03-01T00:00"));
        // last day, and 2nd last day (30 April 2031 is the last)
        assertEquals(at("2031-04-30T06:00"), next(new MonthlySchedule(new Time("06:00"), Day.DAILY, 1, true), "2031-04-02T00:00"));
        // With the same flag, a count of 2 steps back one day from the last day of April, giving
        // the 29th.
        assertEquals(at("2031-04-29T06:00"), next(new MonthlySchedule(new Time("06:00"), Day.DAILY, 2, true), "2031-04-02T00:00"));
    }

    @Test
    void date()
    {
        // A one-off date schedule fires at its own local time when the start lies before it.
        assertEquals(at("2031-07-04T13:00"), next(new DateSchedule(LocalDateTime.parse("2031-07-04T13:00")), "2031-01-01T00:00"));
    }

    /**
     * From 08:00 every 90 minutes gives 09:30, 11:00 and 12:30, so the first firing after 12:00 is
     * 12:30.
     */
    @Test
    void repeat()
    {
        // every 90 minutes from 08:00 local
        assertEquals(at("2031-05-01T12:30"), next(new RepeatSchedule(new Period(90, Period.Unit.MINUTE), LocalDateTime.parse("2031-05-01T08:00")), "2031-05-01T12:00"));
    }

    @Test
    void solar()
    {
        // Finds London in the built-in city list; get fails the test if it is missing.
        City london = City.values.stream().filter(c -> c.getName().equals("London")).findFirst().get();
        // London sunrise at the June solstice is about 04:43 BST, sunset about 21:21
        ZonedDateTime rise = next(new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.SUNRISE, false, new Period(0, Period.Unit.SECOND), london), "2031-06-21T10:00")
                .withZoneSameInstant(ZoneId.of("Europe/London"));
        // The result is moved to London time, since next returns Sydney time, and a 3-minute
        // tolerance absorbs the differences in sunrise figures.
        assertTrue(Duration.between(rise.toLocalDateTime(), LocalDateTime.parse("2031-06-21T04:43")).abs().toMinutes() <= 3, rise.toString());
        // The expected 20:51 is 30 minutes before the 21:21 sunset, so with this flag set to true
        // the offset is applied ahead of the event.
        ZonedDateTime set = next(new SolarSchedule(SolarSchedule.Zenith.OFFICIAL, SolarSchedule.Event.SUNSET, true, new Period(30, Period.Unit.MINUTE), london), "2031-06-21T10:00")
                .withZoneSameInstant(ZoneId.of("Europe/London"));
        assertTrue(Duration.between(set.toLocalDateTime(), LocalDateTime.parse("2031-06-21T20:51")).abs().toMinutes() <= 3, set.toString());
    }

    @Test
    void calendarWithOffset()
    {
        // The single event runs from 09:00 to 17:00 on 5 August, held as epoch milliseconds.
        long start = at("2031-08-05T09:00").toInstant().toEpochMilli();
        long end = at("2031-08-05T17:00").toInstant().toEpochMilli();
        // The stub returns the event only when it overlaps the queried range, and returns an empty
        // list otherwise.
        CalendarScheduleBuilder.Events events = (from, to) -> from < end && to > start ? List.of(new long[]{start, end}) : List.of();
        // Firing one hour before the start of the event gives 08:00 on 5 August.
        CalendarSchedule before = new CalendarSchedule(CalendarSchedule.Boundary.START, CalendarSchedule.Direction.BEFORE, new Period(1, Period.Unit.HOUR));
        Date after = Date.from(at("2031-08-01T00:00").toInstant());
        assertEquals(at("2031-08-05T08:00").toInstant(), CalendarScheduleBuilder.getFireTimeAfter(before, events, after).toInstant());
        // With both boundaries and an inward hour the candidates are 10:00 and 16:00. After 12:00
        // only 16:00 is left.
        CalendarSchedule inside = new CalendarSchedule(CalendarSchedule.Boundary.BOTH, CalendarSchedule.Direction.INSIDE, new Period(1, Period.Unit.HOUR));
        Date afterStart = Date.from(at("2031-08-05T12:00").toInstant());
        assertEquals(at("2031-08-05T16:00").toInstant(), CalendarScheduleBuilder.getFireTimeAfter(inside, events, afterStart).toInstant());
        // through the Quartz trigger, with the job's events found by the resolver
        CalendarScheduleBuilder.setResolver(job -> events);
        // Goes through the trigger, where the events come from the static resolver rather than
        // being passed in.
        assertEquals(at("2031-08-05T08:00"), next(before, "2031-08-01T00:00"));
        // The resolver is static, so it is reset to avoid leaving these stub events in place for
        // other tests.
        CalendarScheduleBuilder.setResolver(job -> null);
    }

    @Test
    void cronConvertsToDaily() throws Exception
    {
        // A weekday cron at one fixed time converts to a single schedule, and that schedule is of
        // the DAILY type.
        List<Schedule> schedules = new CronSchedule("0 6 * * MON-FRI").convertSchedule();
        assertEquals(1, schedules.size());
        assertEquals(Schedule.Type.DAILY, schedules.get(0).getType());
    }
}
