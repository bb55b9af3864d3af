/*
 * Builds a list of name and value rows, each a bc-row div holding a bc-name div and a bc-value
 * div.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.Span

/**
 * Rows of a name and its value.
 */
class ValueList : Div() {

    init {
        addClassName("bc-value-list")
    }

    fun addRow(name: String, value: String, style: String? = null) = addRow(Span(name), Span(value), style)

    /**
     * This overload passes no style, so its rows carry only the bc-row class.
     */
    fun addRow(name: String, value: Component) = addRow(Span(name), value)

    /**
     * Every overload ends here; style adds one extra class to the row only when it is not null.
     */
    fun addRow(name: Component, value: Component, style: String? = null) {
        add(Div(Div(name).apply { addClassName("bc-name") }, Div(value).apply { addClassName("bc-value") }).apply {
            addClassName("bc-row")
            style?.let { addClassName(it) }
        })
    }
}
