/*
 * Edits a user and host pair as one field value, with the two text fields side by side above a
 * hint line. A change in either text field calls updateValue, and generateModelValue rebuilds the
 * pair from both fields' current text. When apply validates the pair, it marks whichever text
 * field the validator blames and puts the validator's messages in the hint. data is held by the
 * validator itself, so validation always uses the NameData set last.
 */
package com.melrelix.web.component

import com.melrelix.web.data.NameData
import com.melrelix.web.data.UserHostBean
import com.melrelix.web.util.Intl
import com.melrelix.web.util.Spacer
import com.melrelix.web.validator.UserHostValidator
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * The user a command job runs as and the host it runs on, checked against the user's host ACLs.
 */
class UserHostField : BaseField<UserHostBean>(UserHostBean()) {

    private val validator = UserHostValidator()
    private val userField = TextField()
    private val hostField = TextField()
    private val hintField = HintField()

    var data: NameData?
        get() = validator.data
        set(value) {
            validator.data = value
        }

    init {
        userField.placeholder = Intl.format("User")
        hostField.placeholder = Intl.format("Host")
        userField.addValueChangeListener { updateValue() }
        hostField.addValueChangeListener { updateValue() }
        add(Div(userField, Spacer.thin(), hostField).apply { addClassName("bc-flex-horizontal") }, hintField)
    }

    override fun generateModelValue() = UserHostBean(userField.value, hostField.value)

    override fun setPresentationValue(value: UserHostBean?) {
        // A null value clears both text fields instead of leaving old text behind.
        userField.value = value?.user ?: ""
        hostField.value = value?.host ?: ""
    }

    override fun apply(value: UserHostBean?, context: ValueContext?): ValidationResult {
        val result = validator.validate(value?.user, value?.host)
        userField.isInvalid = result.userError
        hostField.isInvalid = result.hostError
        // Only the non-blank messages are joined with a space, so a single message shows without a
        // stray separator.
        hintField.text = listOf(result.message, result.aclMessage).filter { it.isNotBlank() }.joinToString(" ")
        // The binder sees only isError and message; aclMessage reaches the user only through the
        // hint.
        return if (result.isError) ValidationResult.error(result.message) else ValidationResult.ok()
    }

    /**
     * The inner text fields are set too, so neither can be typed in while the whole field is read
     * only.
     */
    override fun setReadOnly(readOnly: Boolean) {
        super.setReadOnly(readOnly)
        userField.isReadOnly = readOnly
        hostField.isReadOnly = readOnly
    }
}
