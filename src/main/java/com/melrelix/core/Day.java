package com.melrelix.core;

import com.melrelix.messaging.proto.ProtoCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A day of the week, or one of the groups DAILY (all seven), WEEKDAY (Monday to Friday) and
 * WEEKEND (Saturday and Sunday). toString() is the constant name, as valueOf expects.
 */
public enum Day
{
    DAILY("Day", "Daily", "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN"),
    WEEKDAY("Weekday", "Weekdays", "MON", "TUE", "WED", "THU", "FRI"),
    WEEKEND("Weekend", "Weekend", "SAT", "SUN"),
    MONDAY("Monday", "Mon", "MON"),
    TUESDAY("Tuesday", "Tue", "TUE"),
    WEDNESDAY("Wednesday", "Wed", "WED"),
    THURSDAY("Thursday", "Thu", "THU"),
    FRIDAY("Friday", "Fri", "FRI"),
    SATURDAY("Saturday", "Sat", "SAT"),
    SUNDAY("Sunday", "Sun", "SUN");

    /** The display name. */
    private final String name;
    /** The short display name. */
    private final String abbreviation;
    /** The cron day names, Monday first. */
    private final List<String> cronDays;

    Day(String name, String abbreviation, String... cronDays)
    {
        this.name = name;
        this.abbreviation = abbreviation;
        this.cronDays = List.of(cronDays);
    }

    /**
     * Returns the display name, such as "Monday".
     *
     * @return The name
     */
    public String getName()
    {
        return this.name;
    }

    /**
     * Returns the short display name, such as "Mon".
     *
     * @return The abbreviation
     */
    public String getAbbreviation()
    {
        return this.abbreviation;
    }

    /**
     * Returns the cron (Quartz) day names, such as ["MON"] for MONDAY, Monday first.
     *
     * @return The cron day names
     */
    public Collection<String> getCronDays()
    {
        return this.cronDays;
    }

    /**
     * Returns the single days covered: itself for a single day, the members for a group.
     *
     * @return The single days, Monday first
     */
    public Set<Day> getDays()
    {
        Set<Day> days = EnumSet.noneOf(Day.class);

        for (Day day : EnumSet.range(MONDAY, SUNDAY))
            if (this.cronDays.containsAll(day.cronDays))
                days.add(day);

        return Collections.unmodifiableSet(days);
    }

    /**
     * Returns the protobuf enum value.
     *
     * @return The day enum value
     */
    public ProtoCore.Day toProto()
    {
        return ProtoCore.Day.valueOf("DAY_" + this.name());
    }

    /**
     * Returns the day for a protobuf enum value.
     *
     * @param day The protobuf day.
     * @return The day
     */
    public static Day fromProto(ProtoCore.Day day)
    {
        return Day.valueOf(day.name().substring(4));
    }

    /**
     * Returns the single days covered by any of the given days.
     *
     * @param days Days and groups.
     * @return The single days, Monday first
     */
    public static Set<Day> expandDays(Collection<Day> days)
    {
        Set<Day> expanded = EnumSet.noneOf(Day.class);

        for (Day day : days)
            expanded.addAll(day.getDays());

        return expanded;
    }

    /**
     * Returns the given days as one group when they cover exactly DAILY, WEEKDAY or WEEKEND,
     * otherwise as the single days, Monday first.
     *
     * @param days Days and groups.
     * @return The group alone, or the single days
     */
    public static Collection<Day> consolidateDays(Collection<Day> days)
    {
        Set<Day> expanded = expandDays(days);

        for (Day group : new Day[]{ DAILY, WEEKDAY, WEEKEND })
            if (expanded.equals(group.getDays()))
                return new ArrayList<>(List.of(group));

        return new ArrayList<>(expanded);
    }
}
