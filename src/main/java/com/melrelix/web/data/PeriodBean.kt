/*
 * Holds an editable period value and unit with inclusive bounds; period yields a core Period only
 * while value is non-null and within minValue..maxValue, and toString prints "undefined"
 * otherwise.
 */
package com.melrelix.web.data

import com.melrelix.core.Period
import com.melrelix.core.Period.Unit

data class PeriodBean(
    var value: Int? = 0,
    var unit: Unit = Unit.SECOND,
    var minValue: Int = 0,
    var maxValue: Int = Int.MAX_VALUE
) {
    /**
     * A null unit falls back to SECOND, and the bounds keep their defaults of 0 and Int.MAX_VALUE.
     */
    constructor(period: Period) : this(period.value, period.unit ?: Unit.SECOND)

    fun isValid(): Boolean {
        val myValue = value
        return if (myValue != null) {
            // Example: with default bounds, value -1 is invalid and value 0 is valid.
            minValue <= myValue && myValue <= maxValue
        } else {
            false
        }
    }

    val period: Period?
        get() {
            val myValue = value
            return if (myValue != null) {
                if (isValid()) Period(myValue, unit) else null
            } else {
                null
            }
        }

    fun toString(alwaysIncludeValue: Boolean = true): String {
        return period?.toString(alwaysIncludeValue) ?: "undefined"
    }
}
