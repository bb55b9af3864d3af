/*
 * Lets a component validate itself; clearing validation does nothing by default.
 */
package com.melrelix.web.component

import com.vaadin.flow.data.binder.ValidationResult

interface HasValidator {

    fun validate(): ValidationResult

    fun clearValidation() = Unit
}
