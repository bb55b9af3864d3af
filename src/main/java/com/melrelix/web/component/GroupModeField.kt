/*
 * Lets the user pick either BYPASS or DISABLED, or no mode at all. A clear button resets the radio
 * group to null. Each change in the group recomputes whether that button is shown and pushes the
 * new model value.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job
import com.melrelix.web.util.Intl
import com.melrelix.web.util.access
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.renderer.TextRenderer

class GroupModeField : CustomField<Job.Mode>() {

    private val layout = Div()
    private val modeField = RadioButtonGroup<Job.Mode>()
    // Hidden until a mode is selected.
    private val clearButton = Button(Intl.format("clear")).apply { isVisible = false }

    init {
        setWidthFull()
        layout.addClassName("bc-group-mode")
        layout.addClassName("bc-flex-horizontal")
        add(layout)
        modeField.setItems(Job.Mode.BYPASS, Job.Mode.DISABLED)
        modeField.setRenderer(TextRenderer { it.label })
        modeField.addValueChangeListener {
            access(this) {
                // The button shows only when the field is editable and a mode is chosen.
                clearButton.isVisible = !isReadOnly && modeField.value != null
                updateValue()
            }
        }
        layout.add(modeField)
        // Setting null fires the listener above, which hides the button again.
        clearButton.addClickListener { modeField.value = null }
        layout.add(clearButton)
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        modeField.isReadOnly = readOnly
        // Uses the field's own value, so entering read-only hides the button and leaving it
        // restores the button only when a mode is set.
        clearButton.isVisible = !readOnly && value != null
    }

    override fun setPresentationValue(newPresentationValue: Job.Mode?) {
        modeField.value = newPresentationValue
    }

    override fun generateModelValue() = modeField.value
}
