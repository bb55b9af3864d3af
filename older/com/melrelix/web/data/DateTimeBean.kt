/*
 * Holds a date and a TimeBean that are edited separately, and joins them into one value.
 */
package com.melrelix.web.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class DateTimeBean(
  var date: LocalDate? = null,
  var time: TimeBean = TimeBean()
) {

  val clockTime: LocalTime?
    get() = time.time

  val dateTime: LocalDateTime?
    get() = try {
      // LocalDateTime.of throws on a null part, so dateTime stays null until both are set.
      LocalDateTime.of(date, time.time)

    } catch (e: NullPointerException) {
      // In practice, expect dateTime to be null
      null
    }
}
