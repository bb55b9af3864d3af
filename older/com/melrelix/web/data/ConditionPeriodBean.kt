/*
 * Holds an editable condition window that is either a fixed period or, while sinceLastExecution is
 * true, none; activePeriod and toString both read that choice.
 */
package com.melrelix.web.data

import com.melrelix.core.Period
import com.melrelix.web.util.Intl

data class ConditionPeriodBean(
  var period: PeriodBean? = PeriodBean(1, Period.Unit.HOUR),
  var sinceLastExecution: Boolean = true
) {

  constructor(period: Period) : this(
    PeriodBean(period),
    false
  )

  val activePeriod: Period?
    get() = if (!sinceLastExecution) period?.period else null

  override fun toString(): String =
    activePeriod?.toString(true) ?: Intl.format("Since last execution")
}
