package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div

/**
 * The modifier keys held in the browser, as reported by the bc_modifiers script through the
 * view's modifiersChanged.
 */
class Modifiers : Div() {
    interface Listener {
        fun altKeyChanged(pressed: Boolean)
    }

    private val listeners = mutableListOf<Listener>()
    private var alt = false

    init {
        isVisible = false
        UI.getCurrent()?.page?.addJavaScript("js/Modifiers.js")
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun modifiersChanged(alt: Boolean, control: Boolean, shift: Boolean) {
        if (alt != this.alt) {
            this.alt = alt
            listeners.toList().forEach { it.altKeyChanged(alt) }
        }
    }
}
