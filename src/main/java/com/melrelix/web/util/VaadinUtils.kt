/*
 * Gives each HTTP session one semaphore and one command queue, created and removed by the session
 * listeners that VaadinUtils.init registers. Component.access queues a command, and only the
 * caller that takes the session's single permit schedules a UI.access that drains the queue.
 * Callers that find the permit taken just enqueue and return. The remaining helpers resolve the UI
 * from the component, or from the current UI, to reach the page, body classes and session
 * attributes, and they build icon menu items. The plain top-level forms forward to the extension
 * forms.
 */
@file:JvmName("VaadinUtilsKt")

package com.melrelix.web.util

import com.melrelix.core.LogUtils
import com.melrelix.web.component.Icon
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.Text
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.contextmenu.HasMenuItems
import com.vaadin.flow.component.contextmenu.MenuItem
import com.vaadin.flow.component.html.Div
import com.vaadin.flow.component.page.Page
import com.vaadin.flow.server.Command
import com.vaadin.flow.server.SessionDestroyEvent
import com.vaadin.flow.server.SessionDestroyListener
import com.vaadin.flow.server.SessionInitEvent
import com.vaadin.flow.server.SessionInitListener
import com.vaadin.flow.server.VaadinService
import com.vaadin.flow.server.VaadinSession
import java.io.Serializable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Semaphore
import org.apache.logging.log4j.Logger

private val logger: Logger = LogUtils.getLogger("com.melrelix.web.util.VaadinUtils")

/**
 * Both maps are keyed by the servlet session id, and each semaphore has one permit.
 */
internal val semaphores = ConcurrentHashMap<String, Semaphore>()

internal val commands = ConcurrentHashMap<String, ConcurrentLinkedDeque<Command>>()

@Suppress("unused")
object VaadinUtils {

    // This must run before sessions start; a session created earlier has no semaphore or queue, so
    // access logs an error and drops its command.
    fun init(service: VaadinService) {

        @Suppress("unused")
        service.addSessionInitListener(object : SessionInitListener, Serializable {
            override fun sessionInit(event: SessionInitEvent) = event.session.session.id.let { sessionId ->
                semaphores[sessionId] = Semaphore(1)
                commands[sessionId] = ConcurrentLinkedDeque()
            }
        })

        @Suppress("unused")
        service.addSessionDestroyListener(object : SessionDestroyListener, Serializable {
            override fun sessionDestroy(event: SessionDestroyEvent) {
                event.session.session.id.let { sessionId ->
                    semaphores.remove(sessionId)
                    commands.remove(sessionId)
                }
            }
        })
    }
}

fun Component.access(command: Command) {
    // A component that is not attached falls back to the UI of the current thread.
    val ui = this.ui.orElse(UI.getCurrent())
    if (ui == null) {
        logger.error("Could not get UI for component $this")
        return
    }

    val session = session()
    if (session == null) {
        logger.error("Could not get session for component $this")
        return
    }
    val sessionId = session.session.id

    val semaphore = semaphores[sessionId]
    if (semaphore == null) {
        logger.error("Could not get semaphore for component $this")
        return
    }
    val commandQueue = commands[sessionId]
    if (commandQueue == null) {
        logger.error("Could not get commands for component $this")
        return
    }
    // The command is queued before trying the permit, so a drain already running can pick it up.
    commandQueue.add(command)

    // only a single thread per session may be doing ui access
    if (semaphore.tryAcquire()) {
        val future = ui.access {
            try {
                // loop through command queue and flush
                while (!commandQueue.isEmpty()) {
                    commandQueue.poll()?.execute()
                }
            } finally {
                // Releasing in finally frees the permit even when a command throws. Commands added
                // after the loop saw an empty queue wait for the next access call, and that count
                // is logged.
                semaphore.release()
                logger.debug("missed commands ${commandQueue.size}")
            }
        }
        if (future == null) {
            logger.error("Could not get UI for component $this")
        }
        // don't wait for the future to complete
        return
    }
    logger.debug("queued commands ${commandQueue.size}")
}

fun Component.page(): Page? {
    val ui = this.ui.orElse(UI.getCurrent())
    return ui?.page
}

fun Component.addBodyClass(name: String) {
    val ui = this.ui.orElse(UI.getCurrent())
    ui?.element?.classList?.add(name)
}

fun Component.session(): VaadinSession? {
    val ui = this.ui.orElse(UI.getCurrent())
    return ui?.session
}

/**
 * Reads the session flag, first storing false when it is absent. The result is false when the
 * component has no session.
 */
fun Component.isEarlyAccess(): Boolean =
    getSessionAttribute(
        name = "MELRELIX_EARLY_ACCESS",
        initialValue = false
    ) ?: false

/**
 * An absent attribute is stored as initialValue and returned. A null initialValue leads to the
 * error branch and null, and the cast to T is unchecked.
 */
fun <T> Component.getSessionAttribute(name: String, initialValue: T): T? {
    val session = session()
    return if (session == null) {
        logger.error("Could not get session")
        null
    } else {
        val value: Any? = session.getAttribute(name)
            ?: run {
                session.setAttribute(name, initialValue)
                initialValue
            }
        if (value == null) {
            logger.error("Could not get session attribute $name")
            null
        } else {
            value as T
        }
    }
}

/**
 * Builds the item's content from an optional icon and a non-blank label. When a description is
 * given, it always becomes the aria-label, but it is shown as a tooltip only when the label is
 * blank.
 */
fun HasMenuItems.addItem(icon: Icon? = null, label: String, description: String): MenuItem {
    val content = Div()
    if (icon != null) {
        content.add(icon.asComponent())
    }
    if (label.isNotBlank()) {
        content.add(Text(label))
    }
    // No click listener is attached here, so the caller adds one on the returned item.
    val item = addItem(content, null)
    if (description.isNotBlank()) {
        if (label.isBlank()) {
            Tooltip.set(item, description)
        }
        item.element.setAttribute("aria-label", description)
    }
    return item
}

// Plain forms for callers that pass the component, e.g. access(this) { ... }. The JVM names differ
// from the extension forms above, which compile to the same JVM signatures.
@JvmName("accessComponent")
fun access(component: Component, command: Command) = component.access(command)

/**
 * Like the other plain forms, this only delegates to the matching extension function.
 */
@JvmName("pageComponent")
fun page(component: Component): Page? = component.page()

@JvmName("addBodyClassComponent")
fun addBodyClass(component: Component, name: String) = component.addBodyClass(name)

@JvmName("isEarlyAccessComponent")
fun isEarlyAccess(component: Component): Boolean = component.isEarlyAccess()
