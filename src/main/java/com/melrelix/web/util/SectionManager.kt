/*
 * Groups form components into sections keyed by any object and shows only chosen sections. A
 * component added with no ids goes into a default section keyed by the manager itself, which show
 * always includes. show clears the visible set and refills it from the default section and the
 * given ids. It hides every other component and disables validators on the bindings of hidden
 * components.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.Component
import com.vaadin.flow.component.HasEnabled
import com.vaadin.flow.data.binder.Binder

class SectionManager {
    private val sections = mutableMapOf<Any, MutableSet<Component>>()
    private val components = mutableMapOf<Component, Binder.Binding<*, *>?>()
    private val visible = mutableSetOf<Component>()

    init {
        sections[this] = mutableSetOf()
    }

    fun add(component: Component, binding: Binder.Binding<*, *>?, canEnable: Boolean, vararg ids: Any) {
        components[component] = binding
        if (ids.isNotEmpty()) {
            ids.forEach {
                if (sections[it] == null) {
                    sections[it] = mutableSetOf()
                }
                sections[it]!!.add(component)
            }
        } else {
            sections[this]?.add(component)
        }
    }

    fun setEnabled(enabled: Boolean) {
        components.keys.forEach { c ->
            val field = c.children.findFirst().get()
            if (field is HasEnabled) {
                field.isEnabled = enabled
            }
        }
    }

    fun show(vararg ids: Any) {
        with(visible) {
            clear()
            sections[this@SectionManager]?.let { addAll(it) }
            ids.forEach { id ->
                sections[id]?.let { addAll(it) }
            }
        }
        components.keys.forEach { component ->
            val show = component in visible
            component.isVisible = show
            components[component]?.let {
                // Hidden fields stop validating, so their values cannot block validation of the
                // form.
                it.setValidatorsDisabled(!show)
            }
        }
    }
}
