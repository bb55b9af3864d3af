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
import com.vaadin.flow.server.VaadinSession
import java.util.concurrent.Semaphore
import kotlin.collections.ArrayDeque

private val logger = LogUtils.getLogger("com.melrelix.web.util.VaadinUtils")

// active semaphores for the state in the session, one off per session
private val semaphores = mutableMapOf<String, Semaphore>()
private val commands = mutableMapOf<String, ArrayDeque<Command>>()

/**
 * Runs the command through the UI lock, one drain per session at a time. If the session has no
 * semaphore or no command queue under its id, the command is logged and dropped.
 */
fun Component.access(command: Command) {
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
    // Queued before trying the semaphore so that a drain already running for this session can pick
    // it up.
    commandQueue.add(command)

    // only a single thread per session may be doing ui access
    if (semaphore.tryAcquire()) {
        val future = ui.access {
            try {
                // loop through command queue and flush
                while (!commandQueue.isEmpty()) {
                    commandQueue.removeFirst().execute()
                }
            } finally {
                // Released in finally so a throwing command does not lock the session out.
                // Commands left behind after a throw stay queued for the next access.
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

// TODO make const
fun Component.isEarlyAccess() = getSessionAttribute("MELRELIX_EARLY_ACCESS", false) ?: false

/**
 * On first read, initialValue is stored in the session; a null initialValue is stored too and
 * logged. The result is cast unchecked to T, and is null when there is no session.
 */
fun <T> Component.getSessionAttribute(name: String, initialValue: T?) = session()?.let {
    var result = it.getAttribute(name)
    if (result == null) {
        it.setAttribute(name, initialValue)
        result = initialValue
        if (result == null) {
            logger.error("Could not get session attribute $name")
        }
    }
    result
} as T? ?: if (isAttached) {
    logger.error("Could not get session")
    null
} else {
    logger.error("Could not get session (not attached)")
    null
}

/**
 * A tooltip is set only when there is no visible label. The aria-label is set whenever a
 * description is given.
 */
fun HasMenuItems.addItem(icon: Icon? = null, label: String, description: String): MenuItem {
    val content = Div()
    if (icon != null) {
        content.add(icon.asComponent())
    }
    if (label.isNotBlank()) {
        content.add(Text(label))
    }
    val item = addItem(content, null)
    if (description.isNotBlank()) {
        if (label.isBlank()) {
            Tooltip.set(item, description)
        }
        item.element.setAttribute("aria-label", description)
    }
    return item
}
