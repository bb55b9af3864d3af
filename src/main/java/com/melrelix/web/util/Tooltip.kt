/*
 * Lets callers attach or remove a tooltip on a Vaadin component in one call. The init block
 * installs a library-wide default first, and the text-field configuration is then cloned from it.
 * A blank message removes the tooltip instead of setting one.
 */
package com.melrelix.web.util

import com.melrelix.web.component.TextField
import com.vaadin.flow.component.Component

import dev.mett.vaadin.tooltip.Tooltips
import dev.mett.vaadin.tooltip.config.TC_PLACEMENT
import dev.mett.vaadin.tooltip.config.TooltipConfiguration

object Tooltip {

    private val DEFAULT_CONFIG = TooltipConfiguration()

    /**
     * Init blocks and property initializers run in the order they are written, so this default is
     * already set when TEXT_CONFIG clones it.
     */
    init {
        with(DEFAULT_CONFIG) {
            placement = TC_PLACEMENT.BOTTOM
            isArrow = false
            isAllowHTML = true
            setDelay(100, 10)
        }
        Tooltips.setDefaultTooltipConfiguration(DEFAULT_CONFIG)
    }

    val TEXT_CONFIG = DEFAULT_CONFIG.clone().apply {
        placement = TC_PLACEMENT.BOTTOM_START
        isArrow = false
        isAllowHTML = true
        setOffset(0, 0)
    }

    fun clear(component: Component) = Tooltips.getCurrent().removeTooltip(component)

    operator fun set(component: Component, message: String) = set(component, message, null)

    fun set(component: Component, message: String, configuration: TooltipConfiguration? = null) {
        if (message.isBlank()) {
            clear(component)
        } else {
            // A passed configuration comes first; otherwise a TextField gets TEXT_CONFIG and other
            // components fall back to the library default. Working on clones keeps the shared
            // configurations' content from being overwritten.
            val config = configuration?.clone()
                ?: if (component is TextField) TEXT_CONFIG.clone() else null
            if (config == null) {
                Tooltips.getCurrent().setTooltip(component, message)
            } else {
                config.content = message
                Tooltips.getCurrent().setTooltip(component, config)
            }
        }
    }
}
