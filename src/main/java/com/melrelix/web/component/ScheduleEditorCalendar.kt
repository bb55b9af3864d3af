/*
 * Edits the calendar-specific part of a schedule: an offset period from seconds up to hours
 * (default 0 seconds), an offset direction and a boundary, each added as an item in the parent
 * form. The direction listener forces the boundary to BOTH and locks it for INSIDE or OUTSIDE, and
 * unlocks it otherwise. setVisible also toggles the three form items, because they sit in the
 * parent form rather than in this component. apply checks a bean and marks missing selections, and
 * generateModelValue builds a new bean from the three fields.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.core.schedule.CalendarSchedule
import com.melrelix.core.schedule.Schedule.Type.CALENDAR
import com.melrelix.web.data.PeriodBean
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.component.select.Select
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class ScheduleEditorCalendar(form: FormLayout): ScheduleEditor.Editor(ScheduleBean(CALENDAR)){
    private val offsetField: PeriodField = PeriodField(
        Period.Unit.SECOND, Period.Unit.HOUR, PeriodBean(0, Period.Unit.SECOND))
    private val offsetItem: FormLayout.FormItem
    private val offsetDirectionField: Select<CalendarSchedule.Direction>
    private val offsetDirectionItem: FormLayout.FormItem
    /**
     * lateinit is needed because the direction listener refers to boundaryField before init
     * assigns it further down.
     */
    private lateinit var boundaryField: Select<CalendarSchedule.Boundary>
    private val boundaryItem: FormLayout.FormItem

    init {
        offsetField.addValueChangeListener {
            if (it.isFromClient) {
                updateValue()
            }
        }
        offsetItem = form.addFormItem(offsetField, "")

        offsetDirectionField = Select()
        offsetDirectionField.apply {
            placeholder = Intl.format("Direction")
            setItems(CalendarSchedule.Direction.values().asList())
            // This part runs for programmatic changes too, so loading an INSIDE schedule locks the
            // boundary. setPresentationValue then writes the bean's own boundary, which overrides
            // the forced BOTH.
            addValueChangeListener {
                // inside/outside directions always span both boundaries
                if (it.value == CalendarSchedule.Direction.INSIDE
                    || it.value == CalendarSchedule.Direction.OUTSIDE) {
                    boundaryField.value = CalendarSchedule.Boundary.BOTH
                    boundaryField.isReadOnly = true
                }
                else {
                    boundaryField.isReadOnly = false
                }
                if (it.isFromClient)
                    updateValue()
            }
        }
        offsetDirectionItem = form.addFormItem(offsetDirectionField, "")

        boundaryField = Select()
        boundaryField.apply {
            placeholder = Intl.format("Boundary")
            setItems(CalendarSchedule.Boundary.values().asList())
            addValueChangeListener {
                if (it.isFromClient) {
                    updateValue()
                }
            }
        }
        boundaryItem = form.addFormItem(boundaryField, Intl.format("Event"))
    }

    /**
     * The ScheduleEditor parent toggles editors through this, and without the item toggles the
     * labels and fields of hidden types would stay on screen.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        offsetItem.isVisible = visible
        offsetDirectionItem.isVisible = visible
        boundaryItem.isVisible = visible
    }

    /**
     * A null bean or an invalid offset fails without marking any field. A missing direction or
     * boundary is marked red only while ModalValidator is active, but a marker is cleared whenever
     * the value is present. Errors carry an empty message.
     */
    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        return value?.let{ schedule ->
            var valid = true
            if (!schedule.calendarOffset.isValid()) {
                valid = false
            }
            if (schedule.calendarOffsetDirection == null) {
                valid = false
                if (ModalValidator.isActive()) {
                    offsetDirectionField.isInvalid = true
                }
            }
            else {
                offsetDirectionField.isInvalid = false
            }
            if (schedule.calendarBoundary == null) {
                valid = false
                if (ModalValidator.isActive()) {
                    boundaryField.isInvalid = true
                }
            }
            else {
                boundaryField.isInvalid = false
            }
            if (valid) ValidationResult.ok() else ValidationResult.error("")
        } ?: ValidationResult.error("")
    }

    /**
     * Clears both select markers before the base-class clearing runs.
     */
    override fun clearValidation() {
        offsetDirectionField.isInvalid = false
        boundaryField.isInvalid = false
        super.clearValidation()
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        // A null bean clears all three fields instead of leaving the previous schedule's values.
        value?.let {
            offsetField.value = it.calendarOffset
            offsetDirectionField.value = it.calendarOffsetDirection
            boundaryField.value = it.calendarBoundary
        }
        ?: run {
            offsetField.clear()
            offsetDirectionField.clear()
            boundaryField.clear()
        }
    }

    /**
     * Builds a new bean on each call and passes nulls through unchanged, so apply is what rejects
     * an incomplete schedule.
     */
    override fun generateModelValue(): ScheduleBean
        = ScheduleBean(
            CALENDAR,
            calendarOffset = offsetField.value,
            calendarOffsetDirection = offsetDirectionField.value,
            calendarBoundary = boundaryField.value
    )
}
