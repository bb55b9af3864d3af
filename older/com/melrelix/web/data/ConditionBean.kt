/*
 * Mutable holder for a job Condition's fields, built from a Condition and turned back into one
 * through its condition property.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status

data class ConditionBean(
  var type: Condition.Type = Condition.Type.ANY,
  var job: Name? = null,
  var state: Status.State? = null,
  var result: Status.Result? = null,
  var maxAge: ConditionPeriodBean? = null
) {

  /**
   * A missing type becomes ANY and a missing maxAge becomes a default ConditionPeriodBean, so
   * maxAge is never null right after this constructor.
   */
  constructor(condition: Condition) : this(
    condition.type ?: Condition.Type.ANY,
    condition.job,
    condition.state,
    condition.result,
    condition.maxAge?.let { ConditionPeriodBean(it) } ?: ConditionPeriodBean()
  )

  /**
   * Null while no job is set; maxAge adds null when it counts since last execution.
   */
  val condition: Condition?
    get() = job?.let {
      Condition(
        type,
        it,
        state,
        result,
        maxAge?.activePeriod
      )
    }

}
