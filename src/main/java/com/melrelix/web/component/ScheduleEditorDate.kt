/*
 * Edits a one-off DATE schedule through a single DateTimeField added to the caller's form under
 * the label At. The field's listener revalidates on every change but pushes a model value only for
 * user edits. apply returns the field's own validation, and generateModelValue substitutes an
 * empty DateTimeBean when the field has no value.
 */
package com.melrelix.web.component

import com.melrelix.core.schedule.Schedule
import com.melrelix.web.data.DateTimeBean
import com.melrelix.web.data.ScheduleBean
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.formlayout.FormLayout
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class ScheduleEditorDate(form: FormLayout) : ScheduleEditor.Editor(ScheduleBean(Schedule.Type.DATE)) {
    private val dateTimeField = DateTimeField()
    private val dateTimeItem: FormLayout.FormItem

    /**
     * The form item is toggled too, so the label hides along with the field.
     */
    override fun setVisible(visible: Boolean) {
        super.setVisible(visible)
        dateTimeItem.isVisible = visible
    }

    /**
     * A null bean fails with an empty message; otherwise the field's validate result is returned
     * unchanged.
     */
    public override fun apply(value: ScheduleBean?, context: ValueContext?): ValidationResult {
        if (value != null) {
            return dateTimeField.validate()
        } else
            return ValidationResult.error("")
    }

    public override fun clearValidation() {
        dateTimeField.clearValidation()
    }

    override fun setPresentationValue(value: ScheduleBean?) {
        if (value != null) {
            dateTimeField.value = value.dateDateTime
        } else {
            dateTimeField.clear()
        }
    }

    override fun generateModelValue(): ScheduleBean {
        return ScheduleBean(
                type = Schedule.Type.DATE,
                dateDateTime = dateTimeField.value ?: DateTimeBean()
        )
    }

    init {
        dateTimeField.addValueChangeListener {
            dateTimeField.validate()
            if (it.isFromClient)
                updateValue()
        }
        dateTimeItem = form.addFormItem(dateTimeField, Intl.format("At"))
    }
}
