/*
 * Displays text as markup inside a span and remembers the raw string for getText.
 */
package com.melrelix.web.component

import com.vaadin.flow.component.HasText
import com.vaadin.flow.component.Html
import com.vaadin.flow.component.html.Span

class HtmlText(text: String = "") : Span(), HasText {

    private var text = ""

    init {
        setText(text)
    }

    override fun getText() = text

    // The text is rendered as HTML markup
    override fun setText(text: String?) {
        // Null becomes empty. The span is rebuilt only when the text actually changes, so repeated
        // equal values leave the DOM as it is.
        this.text.let {
            this.text = text.orEmpty()
            if (it != this.text) {
                removeAll()
                add(Html("<span>${this.text}</span>"))
            }
        }
    }
}
