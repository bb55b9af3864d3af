/*
 * Rewrites a cron schedule as daily or monthly schedules with the same fire times, when the
 * expression has a form they can express. The expression is split into Quartz-style fields:
 * second, minute, hour, day of month, month, day of week and an optional year. Seconds and minutes
 * must be single numbers; month and year must be '*'. The hour field may be a comma list, and each
 * hour gives one schedule. The day-of-month or day-of-week field picks the schedule kind. An
 * unsupported form either returns early with nothing added or throws IllegalArgumentException,
 * which the constructor catches, and canConvert tells the caller whether any schedules were made.
 */
package com.melrelix.core.schedule.cron;

import com.melrelix.core.Day;
import com.melrelix.core.Time;
import com.melrelix.core.schedule.CronSchedule;
import com.melrelix.core.schedule.DailySchedule;
import com.melrelix.core.schedule.MonthlySchedule;
import com.melrelix.core.schedule.Schedule;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns a cron schedule into the simpler daily or monthly schedules that fire at the same times,
 * where it can: fixed seconds and minutes, a list of hours, every month, and either days of the
 * week (daily) or one day-of-month form (monthly).
 */
public class ScheduleConverter
{
    /**
     * Token shapes after upper-casing: NTH_DAY matches "MON#2", LAST_DAY "FRIL", LAST_OFFSET "L-3"
     * and WEEKDAY "15W".
     */
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private static final Pattern NTH_DAY = Pattern.compile("([A-Z]{3})#(\\d)");
    private static final Pattern LAST_DAY = Pattern.compile("([A-Z]{3})L");
    private static final Pattern LAST_OFFSET = Pattern.compile("L-(\\d+)");
    private static final Pattern WEEKDAY = Pattern.compile("(\\d+)W");

    /**
     * Filled only by the constructor; getSchedules returns this list itself.
     */
    private final List<Schedule> schedules = new ArrayList<>();

    public ScheduleConverter(CronSchedule schedule)
    {
        try
        {
            // Upper-casing lets lower-case day names and L or W match the patterns.
            convert(schedule.getExpression().trim().toUpperCase().split("\\s+"));
        }
        catch (IllegalArgumentException e)
        {
            // Clears schedules already added for earlier hours, so a conversion either succeeds
            // for every hour or yields nothing. NumberFormatException is an
            // IllegalArgumentException, so a number too large for int also ends up here.
            schedules.clear();
        }
    }

    public boolean canConvert()
    {
        return !schedules.isEmpty();
    }

    public List<Schedule> getSchedules()
    {
        return schedules;
    }

    private void convert(String[] f)
    {
        // Needs at least six fields; the month must be '*', and so must the year field when
        // present.
        if (f.length < 6 || (f.length > 6 && !f[6].equals("*")) || !f[4].equals("*")) return;
        // Lists, ranges or steps in the seconds or minutes fall outside what the converted
        // schedules can express.
        if (!NUMBER.matcher(f[0]).matches() || !NUMBER.matcher(f[1]).matches()) return;
        List<Time> times = new ArrayList<>();
        for (String hour : f[2].split(","))
        {
            if (!NUMBER.matcher(hour).matches()) return;
            // Builds "HH:MM:SS" text for each hour: hours "8,20", minute "30" and second "0" give
            // 08:30:00 and 20:30:00. Values are not range-checked here.
            times.add(new Time(String.format("%02d:%02d:%02d", Integer.parseInt(hour), Integer.parseInt(f[1]), Integer.parseInt(f[0]))));
        }
        String dom = f[3], dow = f[5];
        for (Time time : times)
        {
            // With no day-of-month restriction, the day-of-week field decides.
            if (dom.equals("?") || dom.equals("*"))
            {
                Matcher m;
                // "MON#2" gives a monthly schedule on that weekday with the number after the '#'.
                if ((m = NTH_DAY.matcher(dow)).matches())
                    schedules.add(new MonthlySchedule(time, day(m.group(1)), Integer.parseInt(m.group(2))));
                else if ((m = LAST_DAY.matcher(dow)).matches())
                    schedules.add(new MonthlySchedule(time, day(m.group(1)), 1, true));
                else
                    schedules.add(new DailySchedule(time, days(dow)));
            }
            else if (dow.equals("?") || dow.equals("*"))
            {
                Matcher m;
                if (NUMBER.matcher(dom).matches())
                    schedules.add(new MonthlySchedule(time, Day.DAILY, Integer.parseInt(dom)));
                else if (dom.equals("L"))
                    schedules.add(new MonthlySchedule(time, Day.DAILY, 1, true));
                else if ((m = LAST_OFFSET.matcher(dom)).matches())
                    schedules.add(new MonthlySchedule(time, Day.DAILY, Integer.parseInt(m.group(1)) + 1, true));
                else if (dom.equals("LW"))
                    schedules.add(new MonthlySchedule(time, Day.WEEKDAY, 1, true));
                else if ((m = WEEKDAY.matcher(dom)).matches())
                    schedules.add(new MonthlySchedule(time, Day.WEEKDAY, Integer.parseInt(m.group(1))));
                else
                    throw new IllegalArgumentException(dom);
            }
            else
                throw new IllegalArgumentException(dom + " " + dow);
        }
    }

    private static Day day(String cronDay)
    {
        // Only the seven days from MONDAY to SUNDAY are searched; the day whose getCronDays
        // contains the token is returned.
        for (Day day : EnumSet.range(Day.MONDAY, Day.SUNDAY))
            if (day.getCronDays().contains(cronDay)) return day;
        throw new IllegalArgumentException(cronDay);
    }

    /** Days from "*", "?", "MON,WED" or "MON-FRI". */
    private static Set<Day> days(String dow)
    {
        // An open field maps to Day.DAILY alone.
        if (dow.equals("*") || dow.equals("?")) return EnumSet.of(Day.DAILY);
        Set<Day> days = EnumSet.noneOf(Day.class);
        for (String part : dow.split(","))
        {
            String[] range = part.split("-");
            if (range.length == 1) days.add(day(range[0]));
            else if (range.length == 2)
            {
                Day from = day(range[0]), to = day(range[1]);
                // A range that wraps past Sunday is split: "FRI-MON" gives Friday, Saturday,
                // Sunday and Monday.
                if (from.compareTo(to) <= 0) days.addAll(EnumSet.range(from, to));
                else { days.addAll(EnumSet.range(from, Day.SUNDAY)); days.addAll(EnumSet.range(Day.MONDAY, to)); }
            }
            else throw new IllegalArgumentException(part);
        }
        return days;
    }
}
