/*
 * Vaadin text field subclass whose focus() puts the caret after the current value.
 */
package com.melrelix.web.component

open class TextField : com.vaadin.flow.component.textfield.TextField {
    constructor() : super()
    constructor(label: String) : super(label)
    constructor(label: String, placeholder: String) : super(label, placeholder)
    constructor(label: String, initialValue: String, placeholder: String) : super(label, initialValue, placeholder)

    // focus the input and place the cursor after the current value
    override fun focus() {
        val length = value.length
        // The length is read on the server, so "abc" sends setSelectionRange(3, 3); setTimeout
        // with 0 defers the call to a later browser task.
        element.executeJs("setTimeout(function() { let input = \$0.querySelector('input'); input.focus(); input.setSelectionRange($length, $length)}, 0)", element)
    }
}
