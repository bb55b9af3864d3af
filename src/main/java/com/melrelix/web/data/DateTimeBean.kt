/*
 * Pairs an optional date with a TimeBean and combines them into a LocalDateTime, which is null
 * unless both parts are set.
 */
package com.melrelix.web.data

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime

data class DateTimeBean(
    var date: LocalDate? = null,
    var time: TimeBean = TimeBean()
) {

    constructor(dateTime: LocalDateTime) : this(dateTime.toLocalDate(), TimeBean(dateTime.toLocalTime()))

    fun isValid(): Boolean = dateTime != null

    fun getTime(): LocalTime? = time.time

    /**
     * LocalDateTime.of throws NullPointerException when date or time is null; catching it gives
     * null, which isValid relies on.
     */
    val dateTime: LocalDateTime? get() = try {
        LocalDateTime.of(date, time.time)
    } catch (e: NullPointerException) {
        null
    }
}
