/*
 * Creates empty square spans sized by the Lumo small or extra-small space variable.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.html.Span

/**
 * Empty space between the components of a row.
 */
object Spacer {
    fun small(): Component = spacer("var(--lumo-space-s)")
    fun thin(): Component = spacer("var(--lumo-space-xs)")

    private fun spacer(size: String) = Span().apply {
        // Inline-block lets an empty span keep its width and height.
        style.set("display", "inline-block")
        style.set("width", size)
        style.set("height", size)
    }
}
