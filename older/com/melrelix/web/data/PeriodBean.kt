/*
 * Holds an editable period amount and unit; period stays null until value is set.
 */
package com.melrelix.web.data

import com.melrelix.core.Period

data class PeriodBean(
  var value: Int? = null,
  var unit: Period.Unit = Period.Unit.SECOND
) {

  constructor(period: Period) : this(
    period.value,
    period.unit
  )

  val period: Period?
    get() = value?.let { Period(it, unit) }
}
