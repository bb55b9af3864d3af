/*
 * Converts a core Schedule into a mutable bean that has a separate group of nullable fields for
 * each schedule type, selected by the type tag. The secondary constructor first sets only the
 * type. It then fills in the field group that matches that type and leaves every other group at
 * its default.
 */
package com.melrelix.web.data

import com.melrelix.core.Day
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.DailySchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.SolarSchedule
import java.util.LinkedHashSet

/**
 * Each field's prefix names the schedule type it belongs to. The default LinkedHashSet for
 * dailyDays keeps days in insertion order.
 */
data class ScheduleBean(
    var type: Schedule.Type,
    var calendarOffset: PeriodBean? = null,
    var calendarOffsetDirection: CalendarSchedule.Direction? = null,
    var calendarBoundary: CalendarSchedule.Boundary? = null,
    var cronExpression: String? = null,
    var dailyDays: MutableSet<Day> = LinkedHashSet(),
    var dailyTime: TimeBean? = null,
    var dateDateTime: DateTimeBean? = null,
    var monthlyPosition: Int? = null,
    var monthlyLastDay: Boolean? = null,
    var monthlyDay: Day? = null,
    var monthlyTime: TimeBean? = null,
    var repeatPeriod: PeriodBean? = null,
    var repeatEpoch: DateTimeBean? = null,
    var solarOffset: PeriodBean? = null,
    var solarOffsetDirection: Boolean? = null,
    var solarZenith: SolarSchedule.Zenith? = null,
    var solarEvent: SolarSchedule.Event? = null,
    var solarCity: String? = null,
) {
    @Suppress("KotlinConstantConditions")
    constructor(schedule: Schedule) : this(
        type = schedule.type
    ) {
        // Each branch casts to the subclass that matches schedule.type. If the type tag and the
        // actual class disagree, the cast throws ClassCastException.
        when (schedule.type) {
            Schedule.Type.CALENDAR -> (schedule as CalendarSchedule).also {
                calendarOffset = PeriodBean(it.offset)
                calendarOffsetDirection = it.offsetDirection
                calendarBoundary = it.boundary
            }

            Schedule.Type.CRON -> (schedule as CronSchedule).also {
                cronExpression = it.expression
            }

            Schedule.Type.DAILY -> (schedule as DailySchedule).also {
                // Clearing first makes the set hold exactly the schedule's days, with no
                // leftovers.
                dailyDays.clear()
                dailyDays.addAll(schedule.days)
                dailyTime = TimeBean(it.time.time)
            }

            Schedule.Type.DATE -> TODO()
            Schedule.Type.MONTHLY -> TODO()
            Schedule.Type.REPEAT -> TODO()
            Schedule.Type.SOLAR -> TODO()
        }
    }
}
