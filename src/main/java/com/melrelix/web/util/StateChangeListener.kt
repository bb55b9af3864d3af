package com.melrelix.web.util

/**
 * The listeners on a change of state (layout, splitter position, ...) of its source.
 */
class StateChangeListener(val source: Any? = null) {
    private val listeners = mutableListOf<() -> Unit>()

    fun add(listener: () -> Unit) {
        listeners += listener
    }

    fun stateChanged() {
        listeners.toList().forEach { it() }
    }
}
