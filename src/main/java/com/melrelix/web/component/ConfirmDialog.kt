/*
 * A modal dialog that asks the user to confirm, and can ask for a line of text. After it closes,
 * the caller reads isConfirmed and input. The message and the input field are added only when
 * their text is not blank. Only the two buttons close it: both set isConfirmed first. With a
 * prompt, Confirm stays disabled until the input field is valid.
 */
package com.melrelix.web.component

import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.vaadin.flow.component.Key
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.orderedlayout.FlexComponent
import com.vaadin.flow.component.orderedlayout.HorizontalLayout
import com.vaadin.flow.data.value.ValueChangeMode

class ConfirmDialog(
    val title: String? = null,
    val message: String = "",
    val inputPrompt: String? = null,
) : Window(title, false) {
    private val messageField: Text
    private val inputField: TextField
    private val actions: HorizontalLayout
    /**
     * lateinit because the input listener set up earlier in init refers to the button before it is
     * assigned. That listener fires only after init has finished.
     */
    lateinit var confirmButton: Button
    val cancelButton: Button
    /**
     * Stays false unless Confirm was clicked.
     */
    var isConfirmed: Boolean = false
    var input: String = ""

    init {
        input = ""
        isModal = true
        // Ignore close requests so that only the buttons close the dialog
        addDialogCloseActionListener { }

        messageField = Text()
        if (message.isNotBlank()) {
            messageField.addLine(message)
            addContent(messageField)
        }

        inputField = TextField()
        // A null prompt gives null here, not true, so no input field is shown.
        if (inputPrompt?.isNotBlank() == true) {
            inputField.setWidthFull()
            inputField.placeholder = inputPrompt
            inputField.isRequired = true
            inputField.valueChangeMode = ValueChangeMode.EAGER
            inputField.addValueChangeListener {
                input = inputField.value
                // Re-evaluated on every keystroke because the value change mode is EAGER.
                confirmButton.isEnabled = !inputField.isInvalid
            }
            addContent(inputField)
        }

        actions = HorizontalLayout()
            .apply {
                addClassName("bc-flex-fill")
                justifyContentMode = FlexComponent.JustifyContentMode.CENTER
            }
        addContent(Spacer.small())
        addContent(actions)
        confirmButton =
            Button(
                Intl.format("Confirm"),
            )
        confirmButton.addThemeVariants(ButtonVariant.LUMO_PRIMARY)
        confirmButton.addClickShortcut(Key.ENTER)
        // Null prompt: null != false is true, so enabled. Blank prompt: isBlank is true, so
        // enabled. Prompt "Name": false, so disabled until the input is valid.
        confirmButton.isEnabled = inputPrompt?.isBlank() != false
        confirmButton.addClickListener {
            isConfirmed = true
            close()
        }
        actions.add(confirmButton)
        cancelButton =
            Button(
                Intl.format("or cancel"),
            )
        cancelButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY)
        cancelButton.addClickListener {
            isConfirmed = false
            close()
        }
        actions.add(cancelButton)
    }
}
