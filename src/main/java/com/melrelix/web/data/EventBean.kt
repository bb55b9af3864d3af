/*
 * Editable form of a job Condition. The secondary constructor unpacks a Condition, and the
 * condition property rebuilds one, giving null while no job is set. While sinceLastExecution is
 * true, maxAge is cleared at construction and left out of the rebuilt Condition.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.core.job.Condition
import com.melrelix.core.job.Status

data class EventBean(
    var type: Condition.Type = Condition.Type.ALL,
    var job: Name? = null,
    var state: Status.State? = null,
    var result: Status.Result? = null,
    var sinceLastExecution: Boolean = true,
    var maxAge: PeriodBean? = null
) {

    constructor(condition: Condition) : this(
        condition.type ?: Condition.Type.ALL,
        condition.job,
        condition.state,
        condition.result
    ) {
        // This body runs after init, so init's clearing of maxAge cannot undo it, and a condition
        // with a maxAge comes back with sinceLastExecution false.
        condition.maxAge?.let { period ->
            sinceLastExecution = false
            maxAge = PeriodBean(period)
        }
    }

    init {
        if (sinceLastExecution) {
            maxAge = null
        }
    }

    fun isValid(): Boolean = job != null && (state != null || result != null)

    val condition: Condition? get() = job?.let { job ->
        Condition(
            type,
            job,
            state,
            result,
            if (sinceLastExecution) null else maxAge?.period
        )
    }
}
