/*
 * Validates a URL field by passing its user info and host to a UserHostValidator that shares the
 * data property, and shows any ACL help text in the optional hint field.
 */
package com.melrelix.web.validator

import com.melrelix.web.component.HintField
import com.melrelix.web.data.NameData
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

import java.net.URL

class URLValidator(private val hint: HintField?): ModalValidator<URL>() {
    private val userHostValidator = UserHostValidator()
    var data: NameData?
        get() = userHostValidator.data
        set(value) {
            userHostValidator.data = value
        }
    override fun apply(value: URL?, context: ValueContext?): ValidationResult {
        if(active) {
            // A null URL fails with an empty message.
            value ?: return ValidationResult.error("")
            // With validateUser false, blank user info alone is not an error, but a blank host
            // with data set makes hostError true.
            val result = userHostValidator.validate(value.userInfo, value.host, false, true)
            hint?.setText(result.aclMessage)
            if (result.isError) {
                return ValidationResult.error(result.message)
            }
        } else {
            // Clearing the hint while inactive removes help left by an earlier run.
            hint?.setText("")
        }
        return ValidationResult.ok()
    }
}
