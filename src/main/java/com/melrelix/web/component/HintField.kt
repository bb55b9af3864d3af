/*
 * Wraps a text element in a div with class bc-hint and keeps it hidden until setText receives
 * non-blank text.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Div

class HintField : Div() {

    private val hint = HtmlText()

    init {
        // Starts hidden because no text has been set yet.
        hint.isVisible = false
        val wrapper = Div()
        wrapper.addClassName("bc-hint")
        wrapper.add(hint)
        add(wrapper)
    }

    override fun setText(text: String?) {
        hint.text = text ?: ""
        // Null or blank text hides the hint element.
        hint.isVisible = !text.isNullOrBlank()
    }
}
