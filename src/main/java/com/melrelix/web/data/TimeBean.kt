/*
 * Holds hour, minute and second as nullable parts and builds a LocalTime from them on every read
 * of time, which isValid relies on.
 */
package com.melrelix.web.data

import java.time.LocalTime

/**
 * Helper (façade-like) class for LocalTime
 */
data class TimeBean(
  var hour: Int? = null,
  var minute: Int? = null,
  var second: Int? = null
) {
  constructor(time: LocalTime): this(time.hour, time.minute, time.second)

  val isValid: Boolean
    get() {
      return this.time != null
    }

  val time: LocalTime?
    get() {
      // All three range checks run before the !! calls, so those never throw; for example, hour 24
      // or a null second yields null.
      return if (inRange(hour, 23) && inRange(minute, 59) && inRange(second, 59))
        LocalTime.of(hour!!, minute!!, second!!) else null
    }

  private fun inRange(value: Int?, maxValue: Int): Boolean {
    // Both bounds are inclusive, and null counts as out of range.
    return value != null && value >= 0 && value <= maxValue
  }

}
