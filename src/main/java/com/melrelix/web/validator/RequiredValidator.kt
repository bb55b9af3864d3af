/*
 * Fails a String field that is null or empty while active; an inactive validator passes
 * everything.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

class RequiredValidator @JvmOverloads constructor(errorMessage: String = "") : ModalValidator<String>(errorMessage) {
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        if(active) {
            if((value == null) || value.isEmpty()) {
                // The error carries an empty message, not the errorMessage given to the
                // constructor.
                return ValidationResult.error("")
            }
        }
        return ValidationResult.ok()
    }
}
