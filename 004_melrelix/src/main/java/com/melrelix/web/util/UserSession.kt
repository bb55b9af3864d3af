package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinSession

object UserSession {

    interface Listener {
        fun closed()
    }

    private data class Instance(val listeners: MutableSet<Listener> = mutableSetOf())

    private val instances = mutableMapOf<UI, Instance>()

    fun add(listener: Listener) {
        val ui = UI.getCurrent()
        var instance = instances[ui]
        if (instance == null) {
            instance = Instance()
            instances[ui] = instance
        }
        instance.listeners.add(listener)
    }

    /**
     * Notifies listeners of every UI in the current session. UIs that never registered a listener
     * are skipped.
     */
    fun close() = VaadinSession.getCurrent().uIs.forEach { instances[it]?.listeners?.forEach(Listener::closed) }
}
