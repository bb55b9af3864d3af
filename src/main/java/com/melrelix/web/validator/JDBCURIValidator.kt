/*
 * Validates a JDBC URI while active. It requires the "jdbc" scheme and a non-blank scheme-specific
 * part, then passes the inner URL's user and host to a UserHostValidator. That validator's ACL
 * message is shown in the optional hint, and its error, if any, fails the value.
 */
package com.melrelix.web.validator

import com.melrelix.web.component.HintField
import com.melrelix.web.data.NameData
import com.melrelix.web.util.Intl
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext
import java.net.URI
import java.net.URISyntaxException

class JDBCURIValidator(private val hint: HintField?) : ModalValidator<URI>() {
    private val userHostValidator = UserHostValidator()

    /**
     * Delegates to the inner UserHostValidator, so setting data here changes what user and host
     * are checked against.
     */
    var data: NameData?
        get() = userHostValidator.data
        set(data) {
            userHostValidator.data = data
        }

    override fun apply(value: URI?, context: ValueContext?): ValidationResult {
        return if (active) {
            if (value == null) {
                return ValidationResult.error("")
            }
            // A URI with no scheme also fails here, because Kotlin's nullable equals returns false
            // for null.
            if (!value.scheme.equals("jdbc", ignoreCase = true)) {
                return ValidationResult.error(Intl.format("Invalid jdbc url"))
            }
            val schemeSpecificPart = value.schemeSpecificPart
            if (schemeSpecificPart.isNullOrBlank()) {
                return ValidationResult.error(Intl.format("Invalid jdbc url"))
            }
            // A jdbc URL is opaque, so its user and host are those of the URL after "jdbc:", such
            // as "postgresql://user@host/db". They are null when that has no authority part.
            val url = try { URI(value.rawSchemeSpecificPart) } catch (e: URISyntaxException) { null }
            val user = url?.userInfo
            val host = url?.host
            val result = userHostValidator.validate(user, host, false, true)
            // The hint is updated even when validation succeeds.
            hint?.setText(result.aclMessage)
            if (result.isError) {
                return ValidationResult.error(result.message)
            }
            ValidationResult.ok()
        } else {
            // Clears any earlier hint so nothing stale is shown while the validator is inactive.
            hint?.setText("")
            ValidationResult.ok()
        }
    }
}
