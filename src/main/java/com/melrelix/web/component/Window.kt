/*
 * Builds a non-modal, draggable dialog with an optional title bar and close button, and tracks the
 * attached windows of each UI so they can be closed together. The companion holds a synchronized
 * map from UI to a set of windows, filled by each window's attach listener and drained by its
 * detach listener. When the UI detaches or the session listener's closed callback fires, closeAll
 * closes every window still attached.
 */
package com.melrelix.web.component

import com.melrelix.web.util.UserSession
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.button.Button
import com.vaadin.flow.component.button.ButtonVariant
import com.vaadin.flow.component.dialog.Dialog
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.html.H2
import java.util.Collections

open class Window(
    title: String? = null,
    isClosable: Boolean = true
): Dialog() {
    companion object: UserSession.Listener {
        private val instances = Collections.synchronizedMap(mutableMapOf<UI, Instance>())

        private fun addWindow(window: Window) {
            getInstance().windows += window
        }

        private fun removeWindow(window: Window) {
            // A UI whose record closeAll has removed gets no new one.
            instances[UI.getCurrent()]?.let { it.windows -= window }
        }

        /**
         * Creates the record on the first attach in a UI, registering the detach listener and the
         * companion with UserSession only then.
         */
        private fun getInstance(): Instance {
            val ui = UI.getCurrent()
            var instance = instances[ui]
            if (instance == null) {
                instance = Instance()
                instances[ui] = instance
                ui.addDetachListener { closeAll() }
                UserSession.add(this)
            }
            return instance
        }

        /**
         * Removing the record before closing means detach listeners fired by these closes find no
         * record, so the set is not changed while being iterated.
         */
        fun closeAll() {
            val ui = UI.getCurrent()
            instances.remove(UI.getCurrent())?.let { instance ->
                ui.access {
                    instance.windows.forEach { if (it.isAttached) it.close() }
                }
            }
        }

        override fun closed() {
            closeAll()
        }
    }

    private data class Instance(
        val windows: MutableSet<Window> = mutableSetOf(),
    )

    private lateinit var titleDiv: Div
    private lateinit var content: Div

    /**
     * Runs once, after titleDiv and content are assigned; the title bar is added only when it
     * holds a title or close button.
     */
    private val instantiated: Boolean by lazy {
        if (titleDiv.children.count() > 0) add(titleDiv)
        add(content)
        addAttachListener { addWindow(this) }
        addDetachListener { removeWindow(this) }
        true
    }

    init {
        element.classList.add("bc-window")
        isModal = false
        isDraggable = true

        titleDiv = Div().apply {
            addClassName("bc-title")
            if (title?.isNotBlank() == true) add(H2(title))
            if (isClosable) {
                val closeButton = Button(Icon.CLOSE.asComponent()).apply {
                    addThemeVariants(ButtonVariant.LUMO_SMALL)
                    addClickListener { close() }
                }
                add(closeButton)
            }
        }


        content = Div().apply {
            addClassName("bc-content")
        }

        // Reading the value forces the lazy setup to run during construction.
        if (instantiated == false) throw Exception("Unexpected instantiation failure")
    }

    fun addContent(component: Component) {
        content.add(component)
    }
}
