/*
 * Backs an editable form for a Schedule of any of several types, holding each type's settings in
 * its own group of prefixed properties. The secondary constructor copies an existing Schedule into
 * the group that matches its type and leaves every other group at its defaults. The schedule
 * getter works the other way: it reads only the group selected by type and builds a new Schedule
 * from it. It returns null when a required value is missing or construction throws, and isValid is
 * defined through that result.
 */
package com.melrelix.web.data

import com.melrelix.core.City
import com.melrelix.core.Day
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.Period
import com.melrelix.core.Time
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.CronSchedule
import com.melrelix.core.schedule.DailySchedule
import com.melrelix.core.schedule.DateSchedule
import com.melrelix.core.schedule.MonthlySchedule
import com.melrelix.core.schedule.RepeatSchedule
import com.melrelix.core.schedule.Schedule
import com.melrelix.core.schedule.SolarSchedule
import org.apache.logging.log4j.Logger

/**
 * Properties for types other than the current type are kept but never read when a Schedule is
 * built.
 */
data class ScheduleBean(
  var type: Schedule.Type,
  var calendarOffset: PeriodBean = PeriodBean(),
  var calendarOffsetDirection: CalendarSchedule.Direction? = null,
  var calendarBoundary: CalendarSchedule.Boundary? = null,
  var cronExpression: String? = null,
  var dailyDays: MutableSet<Day> = mutableSetOf(),
  var dailyTime: TimeBean = TimeBean(),
  var dateDateTime: DateTimeBean = DateTimeBean(),
  var monthlyPosition: Int = 1,
  var monthlyLastDay: Boolean = false,
  var monthlyDay: Day = Day.DAILY,
  var monthlyTime: TimeBean = TimeBean(),
  var repeatPeriod: PeriodBean = PeriodBean(null, Period.Unit.DAY, 1),
  var repeatEpoch: DateTimeBean = DateTimeBean(),
  var solarOffset: PeriodBean = PeriodBean(0, Period.Unit.MINUTE),
  var solarOffsetDirection: Boolean = true,
  var solarZenith: SolarSchedule.Zenith = SolarSchedule.Zenith.OFFICIAL,
  var solarEvent: SolarSchedule.Event? = null,
  var solarCity: City? = null,
) {
  private val logger: Logger = LogUtils.getLogger(ScheduleBean::class.java)

  /**
   * Delegating with only the type first gives every property its default; the matching branch then
   * overwrites just its own group. Each cast assumes the reported type matches the concrete class
   * and throws ClassCastException otherwise.
   */
  constructor(schedule: Schedule) : this(schedule.type) {
    when (schedule.type) {
      Schedule.Type.CALENDAR -> {
        schedule as CalendarSchedule
        calendarOffset = PeriodBean(schedule.offset)
        calendarOffsetDirection = schedule.offsetDirection
        calendarBoundary = schedule.boundary
      }

      Schedule.Type.CRON -> {
        schedule as CronSchedule
        cronExpression = schedule.expression
      }

      Schedule.Type.DAILY -> {
        schedule as DailySchedule
        // The given days are copied into this bean's own set rather than assigning schedule.days
        // itself.
        dailyDays.clear()
        dailyDays.addAll(schedule.days)
        dailyTime = TimeBean(schedule.time.time)
      }

      Schedule.Type.DATE -> {
        schedule as DateSchedule
        dateDateTime = DateTimeBean(schedule.dateTime)
      }

      Schedule.Type.MONTHLY -> {
        schedule as MonthlySchedule
        monthlyTime = TimeBean(schedule.time.time)
        monthlyDay = schedule.day
        monthlyPosition = schedule.position
        monthlyLastDay = schedule.isLast
      }

      Schedule.Type.REPEAT -> {
        schedule as RepeatSchedule
        repeatPeriod = PeriodBean(schedule.period)
        repeatEpoch = DateTimeBean(schedule.epoch)
      }

      Schedule.Type.SOLAR -> {
        schedule as SolarSchedule
        solarOffset = PeriodBean(schedule.offset)
        solarOffsetDirection = schedule.isOffsetBefore
        solarZenith = schedule.zenith
        solarEvent = schedule.event
        solarCity = schedule.city
      }

      else -> {
        // An unhandled type leaves all defaults in place, so schedule will later yield null for
        // it.
        Localise.logError(
          logger, "unexpected type found: " + schedule.type
        )
      }
    }
  }

  /**
   * Builds a whole Schedule on each call only to test it for null.
   */
  fun isValid(): Boolean {
    return schedule != null
  }

  /**
   * Recomputed on every access, with no caching. Each `?: return null` leaves the getter itself,
   * so for example DAILY with a time but no days gives null.
   */
  val schedule: Schedule? get() {
    return try {
      when (type) {
        Schedule.Type.CALENDAR -> {
          if (calendarBoundary == null || calendarOffsetDirection == null) null
          else {
            val period = calendarOffset.period ?: return null
            // The !! operators are needed because var properties cannot be smart-cast after the
            // null check above.
            CalendarSchedule(calendarBoundary!!, calendarOffsetDirection!!, period)
          }
        }

        Schedule.Type.CRON -> {
          cronExpression?.let { CronSchedule(it) }
        }

        Schedule.Type.DAILY -> {
          val time = Time(dailyTime.time ?: return null)
          if (dailyDays.isEmpty()) null else DailySchedule(time, dailyDays)
        }

        Schedule.Type.DATE -> {
          DateSchedule(dateDateTime.dateTime ?: return null)
        }

        Schedule.Type.MONTHLY -> {
          val time = Time(monthlyTime.time ?: return null)
          // monthlyPosition and monthlyLastDay are passed unchecked, so any rejection by the
          // constructor ends up in the catch below.
          MonthlySchedule(time, monthlyDay, monthlyPosition, monthlyLastDay)
        }

        Schedule.Type.REPEAT -> {
          RepeatSchedule(
            repeatPeriod.period ?: return null,
            repeatEpoch.dateTime ?: return null
          )
        }

        Schedule.Type.SOLAR -> {
          SolarSchedule(
            solarZenith,
            solarEvent ?: return null,
            solarOffsetDirection,
            solarOffset.period ?: return null,
            solarCity ?: return null
          )
        }

        else -> {
          null
        }
      }
    } catch (ex: Exception) {
      // Any exception from a constructor, such as one thrown for a cron expression, is logged and
      // becomes null, so callers see an invalid bean instead of an exception.
      Localise.logError(logger, ex, "Unexpected exception - %1\$s", ex.message)
      null
    }
  }
}
