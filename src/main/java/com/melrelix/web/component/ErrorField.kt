/*
 * An error box that stays hidden until setMessage receives non-blank text. A separate hint below
 * it appears only when setHint gets non-blank text. The hint can show only while the whole box is
 * visible. Calling either method with no argument or blank text hides its part again.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.html.Div

class ErrorField : Div() {
    private val messageField: Div
    private val hintField: HtmlText

    init {
        addClassName("bc-error")
        isVisible = false
        messageField =
            Div().apply {
                addClassName("bc-message")
            }
        add(messageField)
        hintField = HtmlText()
        hintField.isVisible = false
        val hintContainer =
            Div().apply {
                addClassName("bc-hint")
                add(hintField)
            }
        add(hintContainer)
    }

    fun setMessage(text: String = "") {
        messageField.text = text
        // Text of only spaces counts as blank and hides the box.
        this.setVisible(text.isNotBlank())
    }

    fun setHint(text: String = "") {
        hintField.text = text
        hintField.isVisible = text.isNotBlank()
    }
}
