/*
 * Edits a three-state confirmation flag with a checkbox that also allows null. While the value is
 * null, the text in effectiveText is shown beside the checkbox. When true or false is chosen, that
 * text is hidden and a tooltip explains the choice. The model value is read straight from the
 * checkbox, so it can be null.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.melrelix.web.util.Tooltip
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

class GroupConfirmField : CustomField<Boolean>() {

    private val layout = Div()
    private val confirmWrapper = Span()
    private val confirmField = IndeterminateCheckbox()
    private val effectiveLabel = HtmlText()

    /**
     * Shown only while the checkbox is null. A blank value is replaced with a single space, so the
     * label still has content.
     */
    var effectiveText = ""
        set(value) {
            field = value
            if (confirmField.value == null) {
                effectiveLabel.text = value.ifBlank { " " }
            }
        }

    init {
        setWidthFull()
        layout.addClassName("bc-group-confirm")
        layout.addClassName("bc-flex-horizontal")
        add(layout)
        layout.add(confirmWrapper)
        confirmField.isIndeterminate = true
        confirmField.addValueChangeListener { valueChanged() }
        confirmWrapper.add(confirmField)
        layout.add(effectiveLabel)
    }

    private fun valueChanged() {
        // A set value hides the effective text. Returning to null brings back the latest
        // effectiveText.
        effectiveLabel.text = if (confirmField.value == null) effectiveText else " "
        when (confirmField.value) {
            true -> Tooltip.set(
                confirmWrapper,
                Intl.format("Require confirmation before starting/killing jobs")
            )
            false -> Tooltip.set(
                confirmWrapper,
                Intl.format("Do not require confirmation before starting/killing jobs")
            )
            else -> Tooltip.clear(confirmWrapper)
        }
    }

    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        confirmField.isEnabled = !readOnly
    }

    /**
     * Assigning to the checkbox may already fire the listener, and the explicit call refreshes the
     * label and tooltip either way.
     */
    override fun setPresentationValue(newPresentationValue: Boolean?) {
        confirmField.value = newPresentationValue
        valueChanged()
    }

    override fun generateModelValue() = confirmField.value
}
