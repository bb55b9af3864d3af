/*
 * Tracks per-UI listeners and, on close, tells every listener of each UI in the current session
 * that the session is closing. Each UI's entry is created on its first listener and removed when
 * that UI detaches.
 */
package com.melrelix.web.util

import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinSession
import java.util.Collections

object UserSession {

    interface Listener {
        fun closed()
    }

    private data class Instance(val listeners: MutableSet<Listener> = mutableSetOf())

    // Shared by every session's request threads.
    private val instances: MutableMap<UI, Instance> = Collections.synchronizedMap(mutableMapOf())

    fun add(listener: Listener) {
        val ui = UI.getCurrent()
        var instance = instances[ui]
        /**
         * The detach hook is set once, when the UI's entry is first created, so repeated add calls
         * do not stack hooks.
         */
        if (instance == null) {
            instance = Instance()
            instances[ui] = instance
            // A closed UI and its listeners are dropped with it.
            ui?.addDetachListener { instances.remove(ui) }
        }
        instance.listeners.add(listener)
    }

    /**
     * Entries are not removed here; they go only when their UI detaches.
     */
    fun close() = VaadinSession.getCurrent().uIs.forEach { instances[it]?.listeners?.forEach(Listener::closed) }
}
