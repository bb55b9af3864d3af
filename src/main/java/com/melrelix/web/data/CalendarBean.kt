/*
 * Holds a calendar's fields in mutable form for editing and builds a Calendar back from them when
 * asked.
 */
package com.melrelix.web.data

import com.melrelix.core.Name
import com.melrelix.messaging.message.calendar.Calendar
import com.melrelix.web.util.Data
import java.net.URI

/**
 * Editable form of a calendar; calendar builds a Calendar from it.
 */
data class CalendarBean(
    var name: Name? = null,
    var description: String = "",
    var includes: List<URI> = listOf(),
    var excludes: List<URI> = listOf(),
    var lastUpdated: Long = 0
) : Data<CalendarBean> {

    /**
     * A null description becomes blank, and the include and exclude collections are copied into
     * new lists.
     */
    constructor(calendar: Calendar) : this(calendar.name, calendar.description ?: "",
        calendar.inclusiveCalendars.toList(), calendar.exclusiveCalendars.toList(), calendar.lastUpdated)

    /**
     * A new Calendar is built on each read, so later edits to the bean never reach a Calendar
     * already returned.
     */
    val calendar: Calendar
        get() = Calendar(name, description).also {
            it.setInclusiveCalendars(includes)
            it.setExclusiveCalendars(excludes)
            it.setLastUpdated(lastUpdated)
        }

    override fun clone() = copy()

    /**
     * Sameness is data-class equality over all five properties, lastUpdated included.
     */
    override fun isSameAs(other: Any?): Boolean = equals(other)
}
