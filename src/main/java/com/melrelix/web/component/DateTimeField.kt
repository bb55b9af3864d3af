/*
 * A composite field that joins a TimeField and a required DatePicker into one DateTimeBean.
 * Changes in either subfield rebuild the model value through updateValue. The date is marked with
 * the bc-error class only after the user has visited it, or while a ModalValidator is active, so
 * an untouched empty form shows no error. Validation fails if the time fails or no date is chosen.
 * clearValidation removes the marking and the visited state.
 */
package com.melrelix.web.component

import com.melrelix.web.data.DateTimeBean
import com.melrelix.web.data.TimeBean
import com.melrelix.web.util.Spacer
import com.melrelix.web.validator.ModalValidator
import com.vaadin.flow.component.datepicker.DatePicker
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class DateTimeField : BaseField<DateTimeBean?>(
    defaultValue = null,
) {
    private val timeField: TimeField
    /**
     * Set on focus or when a value is loaded. apply uses it to decide whether an empty date gets
     * marked.
     */
    private var dateFieldVisited: Boolean = false
    private val dateField: DatePicker
    private val content: Div

    init {
        element.classList.add("bc-date-time")

        timeField = TimeField()
        timeField.addValueChangeListener {
            updateValue()
        }

        dateField = DatePicker()
        dateField.addClassName("bc-date")
        dateField.isRequired = true
        dateField.isAutoOpen = false
        dateField.addFocusListener {
            dateFieldVisited = true
        }
        dateField.addBlurListener {
            // A blur while the calendar overlay is open is skipped, so an empty date is not
            // flagged while a day is still being picked.
            if (!dateField.isOpened) {
                validateDate()
            }
        }
        dateField.addValueChangeListener {
            // Only user edits are handled, so values set by setPresentationValue are not validated
            // or sent back through updateValue.
            if (it.isFromClient) {
                validateDate()
                updateValue()
            }
        }

        content =
            Div().apply {
                add(timeField, Spacer.thin(), dateField)
            }

        add(content)
    }

    override fun apply(
        value: DateTimeBean?,
        context: ValueContext?,
    ): ValidationResult {
        if (dateFieldVisited || ModalValidator.isActive()) {
            validateDate()
        }
        // The value argument is ignored; the result is read directly from the subfields.
        return if (timeField.validate().isError || dateField.value == null) {
            // The message is empty; the bc-error marking on the subfields shows the error.
            ValidationResult.error("")
        } else {
            ValidationResult.ok()
        }
    }

    override fun clearValidation() {
        timeField.clearValidation()
        // reset = true makes validateDate return true and add bc-error; the next line removes it,
        // so the date ends unmarked.
        validateDate(reset = true)
        dateField.setClassName("bc-error", false)
        dateFieldVisited = false
    }

    /**
     * Returns true when the date is missing and keeps bc-error in step. A null date adds the
     * class; a chosen date removes it.
     */
    private fun validateDate(reset: Boolean? = false): Boolean {
        return (dateField.value == null || reset == true).also {
            dateField.setClassName("bc-error", it)
        }
    }

    override fun setPresentationValue(dateTime: DateTimeBean?) {
        if (dateTime != null) {
            dateField.value = dateTime.date
            timeField.value = dateTime.time
        } else {
            dateField.clear()
            timeField.clear()
        }

        // A loaded value counts as visited, so later validation can mark it; clearing the value
        // resets the flag.
        dateFieldVisited = dateTime != null
    }

    override fun generateModelValue(): DateTimeBean {
        return DateTimeBean(
            dateField.value,
            timeField.value ?: TimeBean(),
        )
    }
}
