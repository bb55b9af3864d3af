/*
 * Checks that a non-empty command passes Command.validate while the validator is active. An empty
 * value fails with a blank message, and the exception's message becomes the error text.
 */
package com.melrelix.web.validator

import com.melrelix.core.job.Command
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * Validate a command
 * */
class CommandValidator(errorMessage: String = "") : ModalValidator<String>(errorMessage) {
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        if (active) {
            if (value.isNullOrEmpty()) {
                return ValidationResult.error("")
            }
            try {
                Command.validate(value)
            } catch (e: Exception) {
                return ValidationResult.error(e.message)
            }
        }
        return ValidationResult.ok()
    }
}
