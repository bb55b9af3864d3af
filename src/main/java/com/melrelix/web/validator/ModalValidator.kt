/*
 * A validator base class that is active if its own flag is set or if a per-thread flag is set.
 * isValid forces the validator active for a single check and then restores the instance flag.
 */
package com.melrelix.web.validator

import com.vaadin.flow.data.validator.AbstractValidator

abstract class ModalValidator<T>(errorMessage: String = "") : AbstractValidator<T>(errorMessage) {
    var active
        get() = activeField || threadActive.get()
        set(value) {
            activeField = value
        }

    private var activeField = true

    fun isValid(value: T?): Boolean {
        val activeCache = activeField
        return try {
            // Goes through the setter, so it changes activeField, which the finally block puts
            // back.
            active = true
            // A null value is always invalid here.
            value != null && !apply(value, null).isError
        } finally {
            active = activeCache
        }
    }

    companion object {
        /**
         * Each thread starts inactive; clearActive resets it to that initial value.
         */
        var threadActive: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

        fun isActive() = threadActive.get()

        fun setActive(active: Boolean = true) {
            threadActive.set(active)
        }

        fun clearActive() {
            threadActive.remove()
        }
    }
}
