/*
 * Checks a Name entered in a Vaadin form field against NameData, in one of two modes chosen by
 * exists. With exists set, the name must already be present with the given type; otherwise it is a
 * new name that must be writable and must not clash with an existing one, apart from self. Checks
 * run only while active, a read-only field always passes, and when data is null only the
 * null-and-required check can fail.
 */
package com.melrelix.web.validator

import com.melrelix.core.Name
import com.melrelix.web.data.NameData
import com.melrelix.web.data.NameData.Type
import com.melrelix.web.util.Intl
import com.vaadin.flow.component.HasValue
import com.vaadin.flow.data.binder.ValidationResult
import com.vaadin.flow.data.binder.ValueContext

/**
 * data and self are mutable, so one validator can be retargeted; a value equal to self is not
 * reported as already existing.
 */
class NameValidator @JvmOverloads constructor(
    var data: NameData? = null,
    val type: Type = Type.JOB,
    var required: Boolean = true,
    val exists: Boolean = false,
    var self: Name? = null,
    ) : ModalValidator<Name>() {
    override fun apply(value: Name?, context: ValueContext?): ValidationResult {
        if (active) {
            // The cast assumes the bound component implements HasValue; a read-only field is not
            // validated at all.
            val component = context?.let { it.component.get() as HasValue<*, *> }
            if (component?.isReadOnly == true) return ValidationResult.ok()
            if (value == null) {
                // A null value fails with an empty message when required and passes otherwise.
                return if (required) ValidationResult.error("") else ValidationResult.ok()
            }
            var message = ""
            data?.let { nd ->
                if (exists || nd.canWrite(value)) {
                    if (nd.exists(value)) {
                        val valueType = nd.getType(value)
                        if (exists) {
                            // In exists mode an existing name of another type gives a "Not a"
                            // error with the expected type's label.
                            if (valueType !== type) {
                                message = Intl.format("Not a %1\$s", type.label)
                            }
                        } else {
                            // The same type is a clash unless the value equals self, e.g. type JOB
                            // and an existing JOB equal to self gives ok.
                            if (valueType === type) {
                                if (value != self) {
                                    message = Intl.format("%1\$s exists", type.title)
                                }
                            } else {
                                // A different type clashes too, except that an existing group does
                                // not clash with an ACL or PROPERTY name; other group clashes
                                // report the group title.
                                val isGroup = nd.isGroup(value)
                                if (isGroup) {
                                    if ((type !== Type.ACL) && (type !== Type.PROPERTY)) {
                                        message = Intl.format(
                                            "%1\$s exists",
                                            if (isGroup) Type.GROUP.title else valueType.title
                                        )
                                    }
                                } else {
                                    message = Intl.format("%1\$s exists", valueType.title)
                                }
                            }
                        }
                    } else {
                        // A missing name is an error only in exists mode.
                        if (exists) {
                            message = Intl.format("%1\$s does not exist", type.title)
                        }
                    }
                } else {
                    message = Intl.format("Permission denied")
                }
            }
            // An empty message means no check set one, so the value passes.
            return if (message.isEmpty()) {
                ValidationResult.ok()
            } else {
                ValidationResult.error(message)
            }
        } else return ValidationResult.ok()
    }
}
