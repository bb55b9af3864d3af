/*
 * Edits a list of schedule beans as a ListField of ScheduleField rows. It checks every row
 * together and starts each new row with the schedule type of the last filled row.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.ScheduleBean
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class SchedulesField : ListField<ScheduleBean, ScheduleField>() {

	private var editable = false
	private var lastType = Schedule.Type.DAILY

	init {
		element.classList.add("bc-schedule-list")
	}

	override fun isEditable(): Boolean {
		return editable
	}

	override fun setEditable(isEditable: Boolean) {
		this.editable = isEditable
	}

	override fun apply(value: List<ScheduleBean>?, context: ValueContext?): ValidationResult {
		var valid = true
		// The blank trailing new row is only cleared of messages, so an unused empty row does not
		// make the list invalid.
		entries.forEach { entry ->
			if (entry == newEntry && newEntry?.field?.isEmpty() == true) {
				entry.field.clearValidation()
			} else {
				// The row's apply runs before the && so every row shows its own error, even after
				// an earlier row has failed.
				valid = !entry.field.apply(entry.value, context).isError && valid
			}
		}
		return if (valid) ValidationResult.ok() else ValidationResult.error("")
	}

	override fun newField(editable: Boolean): ScheduleField {
		// If the last row has no value, the type remembered from an earlier call is kept. It
		// starts as DAILY.
		entries.lastOrNull()?.value?.also {
			lastType = it.type
		}
		return ScheduleField(lastType)
	}

	override fun isValid(field: ScheduleField): Boolean {
		return !field.validate().isError
	}

}
