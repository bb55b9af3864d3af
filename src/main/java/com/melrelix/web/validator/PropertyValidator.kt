/*
 * Runs a Property's own validation for a fixed Schema scope, ALL by default, and wraps the outcome
 * in a Result.
 */
package com.melrelix.web.validator

import com.melrelix.core.Property
import com.melrelix.core.property.Schema

class PropertyValidator @JvmOverloads constructor(private val scope: Schema.Scope = Schema.Scope.ALL) {
    fun validate(property: Property): Result {
        return Result(property.validate(scope))
    }

    data class Result (
        var nameError: Boolean = false,
        var valueError: Boolean = false,
        var message: String = ""
    ) {
        /**
         * A null message becomes empty; nameMessage and valueMessage return it only when the
         * matching flag is set, else null.
         */
        constructor(result: Property.Validation):this(result.isNameError, result.isValueError, result.message ?: "")
        val isError  get() = nameError || valueError
        val nameMessage get() = if (nameError) message else null
        val valueMessage get() = if (valueError) message else null
    }
}
