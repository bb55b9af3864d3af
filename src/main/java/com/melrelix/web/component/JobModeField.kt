/*
 * Edits a Job.Mode as a radio group guarded by a padlock: while locked the radios are read-only,
 * clicking the closed lock unlocks them if the field is enabled, and choosing a mode commits it
 * and locks again. A value pushed from the server also relocks, and helper text goes to a separate
 * element under the row, hidden when blank.
 */
package com.melrelix.web.component

import com.melrelix.core.job.Job
import com.melrelix.web.util.access
import com.vaadin.flow.component.customfield.CustomField
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span
import com.vaadin.flow.component.radiobutton.RadioButtonGroup
import com.vaadin.flow.data.renderer.TextRenderer
import com.vaadin.flow.dom.DomEvent

class JobModeField : CustomField<Job.Mode>() {
    private val layout: Div = Div()
    private val modeField: RadioButtonGroup<Job.Mode>
    private val lockedIcon: Span
    private val unLockedIcon: Span
    private val lockField: Div
    private val helperTextField: HtmlText

    var locked = true
        set(value) {
            field = value
            access(this) {
                lockedIcon.isVisible = value
                unLockedIcon.isVisible = !value
                // Stays read-only while the field is disabled, even when unlocked.
                modeField.isReadOnly = value || !isEnabled
            }
        }

    override fun setHelperText(helperText: String?) {
        if ((helperText == null) || (helperText.isBlank())) {
            helperTextField.isVisible = false
        } else {
            helperTextField.text = helperText
            helperTextField.isVisible = true
        }
    }

    override fun setPresentationValue(newPresentationValue: Job.Mode?) {
        // A null value is shown as DISABLED.
        modeField.setValue(null)
        modeField.setValue(newPresentationValue ?: Job.Mode.DISABLED)
        locked = true
    }

    /**
     * CustomField calls this to read the model value from the radio group.
     */
    override fun generateModelValue(): Job.Mode = modeField.getValue()

    init {
        // Setup field layout
        layout.addClassName("bc-job-mode")
        layout.addClassName("bc-flex-horizontal")
        layout.setWidthFull()
        add(layout)

        // Setup view / edit fields
        modeField = RadioButtonGroup<Job.Mode>()
        val modes: List<Job.Mode> = Job.Mode.values().asList()
        modeField.setItems(modes)
        modeField.setRenderer(TextRenderer({ it.getLabel() }))
        modeField.addValueChangeListener {
            if (it.isFromClient) {
                // Passing true marks the field's own change event as coming from the user;
                // relocking right after means each unlock allows one choice.
                setModelValue(it.value, true)
                locked = true
            }
        }
        layout.add(modeField)

        // The edit lock field
        lockField = Div()

        lockedIcon = Icon.LOCK_CLOSED.asComponent()
        unLockedIcon = Icon.LOCK_OPEN.asComponent()
        lockedIcon.addClassName("bc-action-unlock")
        lockedIcon.element.setAttribute("aria-label", "Unlock")
        // Unlocking is refused while the field is disabled, while locking works either way.
        lockedIcon.element.addEventListener("click") { event: DomEvent? ->
            if (isEnabled) {
                locked = false
            }
        }
        unLockedIcon.addClassName("bc-action-lock")
        unLockedIcon.element.setAttribute("aria-label", "Lock")
        unLockedIcon.element.addEventListener("click") { event: DomEvent? -> locked = true }
        lockField.add(lockedIcon, unLockedIcon)

        // An automatic left margin pushes the lock to the end of the row when the layout lays its
        // children out as flex items.
        lockField.element.style.set("margin-left", "auto")

        layout.add(lockField)
        // The initializer above skips the setter, so the icons and radios are locked here.
        locked = true

        helperTextField = HtmlText()
        val container: Div = Div()
        container.addClassName("bc-helper-text")
        // Hidden until setHelperText receives non-blank text.
        helperTextField.setVisible(false)
        container.add(helperTextField)
        add(container)

    }
}
