/*
 * Wraps Vaadin's EmailValidator so that it only applies while active. An empty value fails with a
 * blank message before the delegate is consulted.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class EmailValidator(errorMessage: String) : ModalValidator<String>(errorMessage) {
    private val emailValidator = com.vaadin.flow.data.validator.EmailValidator(errorMessage)
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        if (!active) return ValidationResult.ok()
        return when {
            value.isNullOrEmpty() -> ValidationResult.error("")
            else -> emailValidator.apply(value, context)
        }
    }

}
