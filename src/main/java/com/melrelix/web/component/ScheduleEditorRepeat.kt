/*
 * Edits a repeating schedule made of a period and a start time ("From"). Each field pushes only
 * client-originated changes through updateValue(), and generateModelValue rebuilds a REPEAT
 * ScheduleBean from the two fields. apply checks both parts of the bean but marks fields invalid
 * only while ModalValidator is active. The defaults captured when the editor is built decide both
 * what isEmpty reports and what a null bean resets the fields to.
 */
package com.melrelix.web.component

import com.melrelix.core.Period
import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.DateTimeBean
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.time.LocalDateTime

internal class ScheduleEditorRepeat(form: FormLayout) : ScheduleEditor.Editor(
        ScheduleBean(
                type = Schedule.Type.REPEAT,
                repeatEpoch = DateTimeBean(LocalDateTime.now())
        )
) {
    /**
     * Captured once, when the editor is built; isEmpty compares the epoch field against this exact
     * value.
     */
    private val defaultEpoch = DateTimeBean(LocalDateTime.now())
    /**
     * The period that a fresh REPEAT bean carries, reused as the field default and as the empty
     * reference.
     */
    private val defaultPeriod = ScheduleBean(type = Schedule.Type.REPEAT).repeatPeriod

    private val periodField = PeriodField(Period.Unit.SECOND, Period.Unit.YEAR, defaultPeriod)
    private val periodItem: FormLayout.FormItem
    private val epochField = DateTimeField()
    private val epochItem: FormLayout.FormItem

    init {
        // A period of zero units is rejected by the field itself.
        periodField.minValue = 1
        periodField.addValueChangeListener {
            if (it.isFromClient) {
                updateValue()
            }
        }
        periodItem = form.addFormItem(periodField, Intl.format("Every"))

        epochField.value = defaultEpoch
        epochField.addValueChangeListener {
            if (it.isFromClient) {
                updateValue()
            }
        }
        epochItem = form.addFormItem(epochField, Intl.format("From"))
    }

    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)

        periodItem.isVisible = visible
        epochItem.isVisible = visible
    }

    /**
     * The editor counts as empty only while both fields still hold their defaults, even if the
     * user typed those same values.
     */
    override fun isEmpty(): Boolean =
            periodField.value == defaultPeriod && epochField.value == defaultEpoch

    override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult = when {
        value != null -> {
            var valid = true

            // Invalid fields are only marked while modal validation is active
            if (!value.repeatPeriod.isValid()) {
                valid = false
                if (ModalValidator.isActive()) {
                    periodField.validate()
                }
            } else {
                // A valid period always clears the invalid marking, even outside modal validation.
                periodField.isInvalid = false
            }

            if (!value.repeatEpoch.isValid()) {
                valid = false
                if (ModalValidator.isActive()) {
                    // The epoch field is only flagged, not validated, so it shows no message of
                    // its own.
                    epochField.isInvalid = true
                }
            } else {
                epochField.isInvalid = false
            }

            when {
                valid -> ValidationResult.ok()
                else -> ValidationResult.error("")
            }
        }
        else -> ValidationResult.error("")
    }

    override fun clearValidation() {
        periodField.clearValidation()
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        // A null bean, or one that lacks a value, resets each field to its default instead of
        // clearing it.
        periodField.value = value?.repeatPeriod ?: defaultPeriod
        epochField.value = value?.repeatEpoch ?: defaultEpoch
    }

    override fun generateModelValue(): ScheduleBean {
        val period = periodField.value
        val epoch = epochField.value
        return ScheduleBean(
                type = Schedule.Type.REPEAT,
                repeatPeriod = period,
                repeatEpoch = epoch ?: DateTimeBean()
        )
    }
}
