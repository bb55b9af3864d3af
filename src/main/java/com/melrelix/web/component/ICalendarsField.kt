/*
 * Checks a list of iCalendar URI rows, each edited by an ICalendarField that shares one NameData.
 * The list fails if any row fails, except a blank new row, whose validation is cleared instead.
 */
package com.melrelix.web.component

import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI

/**
 * The iCalendar sources of a calendar, one per row.
 */
class ICalendarsField : ListField<URI, ICalendarField>() {

    var data: NameData? = null
        set(value) {
            field = value
            // Rows created later get the same data through newField.
            entries.forEach { it.field.data = value }
        }

    override fun apply(value: List<URI>?, context: ValueContext?): ValidationResult {
        var valid = true
        entries.forEach { entry ->
            if (entry == newEntry && newEntry?.field?.isEmpty == true) {
                entry.field.clearValidation()
            } else {
                // apply runs before the && so every row is still checked after an earlier failure.
                valid = !entry.field.apply(entry.value, context).isError && valid
            }
        }
        return if (valid) ValidationResult.ok() else ValidationResult.error("")
    }

    override fun newField(editable: Boolean) = ICalendarField(data)

    override fun isValid(field: ICalendarField): Boolean {
        return !field.validate().isError
    }
}
