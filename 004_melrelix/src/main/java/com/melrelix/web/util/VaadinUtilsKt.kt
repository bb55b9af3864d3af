@file:JvmName("VaadinUtilsKt")

package com.melrelix.web.util

import com.melrelix.core.LogUtils
import com.vaadin.flow.component.Component
import com.vaadin.flow.component.UI
import com.vaadin.flow.server.Command

import java.util.concurrent.Semaphore

import kotlin.collections.ArrayDeque

import org.apache.logging.log4j.Logger

private val logger: Logger = LogUtils.getLogger("com.melrelix.web.util.VaadinUtils")

/**
 * Keyed by the underlying HTTP session id; entries exist only between session init and destroy.
 */
internal val semaphores = mutableMapOf<String, Semaphore>()

internal val commands = mutableMapOf<String, ArrayDeque<Command>>()

// Commands are queued per session; whoever acquires the session semaphore drains the queue inside UI.access
fun Component.access(command: Command) {
    // Falls back to the current UI when the component is not attached.
    val ui = ui.orElse(UI.getCurrent())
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
    val scopedCommands = commands[sessionId]
    if (scopedCommands == null) {
        logger.error("Could not get commands for component $this")
        return
    }
    // Queued before tryAcquire, so a caller that fails to get the permit still has its command run
    // by the permit holder.
    scopedCommands += command
    if (semaphore.tryAcquire()) {
        ui.access {
            try {
                // Loops until empty, so commands added during a drain run in the same pass.
                while (scopedCommands.isNotEmpty()) {
                    scopedCommands.removeFirst().execute()
                }
            } finally {
                // Released even if a command throws; commands still queued wait for the next
                // access call.
                semaphore.release()
            }
        }
            ?: logger.error("Could not get UI for component $this")
    }
}

fun Component.page() = ui.orElse(UI.getCurrent())?.page

fun Component.session() = ui.orElse(UI.getCurrent())?.session

/**
 * A missing session counts as not early access.
 */
fun Component.isEarlyAccess(): Boolean =
    getSessionAttribute(
        name = "MELRELIX_EARLY_ACCESS",
        initialValue = false
    ) ?: false

/**
 * Stores and returns initialValue when the attribute is absent. The cast is unchecked, so a stored
 * value of another type fails only where the caller uses it.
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
