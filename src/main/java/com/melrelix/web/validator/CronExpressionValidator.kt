/*
 * Accepts a value when the validator is inactive or a CronSchedule can be built from it; otherwise
 * it reports the constructor's error message.
 */
package com.melrelix.web.validator

import com.melrelix.core.schedule.CronSchedule
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.text.ParseException

class CronExpressionValidator(errorMessage: String) : ModalValidator<String>(errorMessage) {
    override fun apply(value: String?, context: ValueContext?): ValidationResult {
        return if (!active) {
            ValidationResult.ok()
        } else try {
            CronSchedule(value)
            toResult(value, true)
        } catch (e: ParseException) {
            toResult(value, false)
        }
    }

}
