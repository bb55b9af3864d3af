/*
 * Runs a hidden div that loads the heartbeat script and hands itself to bc_heartbeat. Browser
 * calls to heartbeat() are forwarded to the command connection. While the div is attached, a
 * server thread resets a client counter and then increments it every 45 seconds through ui.access.
 * Attach sets the UI and starts that thread; detach clears the UI and interrupts the thread.
 */
package com.melrelix.web.util

import com.melrelix.core.LogUtils
import com.melrelix.core.Period
import com.melrelix.messaging.CommandConnection
import com.vaadin.flow.component.AttachEvent
import com.vaadin.flow.component.ClientCallable
import com.vaadin.flow.component.DetachEvent
import com.vaadin.flow.component.UI
import com.vaadin.flow.component.html.Div
import org.apache.logging.log4j.Logger

class Heartbeat(private val connection: CommandConnection) : Div() {

	companion object {
		private val logger: Logger = LogUtils.getLogger(Heartbeat::class.java)
		/**
		 * The sleep between server-side counter increments, in milliseconds.
		 */
		private val clientHeartbeatPeriod = Period(45, Period.Unit.SECOND).getMilliseconds()
	}

	init {
		UI.getCurrent().page.addJavaScript("js/Heartbeat.js")
		element.setAttribute("role", "user activity heartbeat")
		element.executeJs("bc_heartbeat($0)", element)
	}

	/**
	 * ClientCallable lets the browser invoke this method on the element.
	 */
	@ClientCallable
	fun heartbeat() {
		connection.heartbeat()
	}

	private val clientHeartbeat = ClientHeartbeat()

	private var clientHeartbeatThread: Thread? = null

	override fun onAttach(attachEvent: AttachEvent?) {
		logger.debug("attached")
		// The UI is set before the thread starts, because run reads it only once.
		clientHeartbeat.ui = attachEvent?.getUI()
		// Each attach starts a separate thread, which the next detach stops.
		clientHeartbeatThread = Thread(clientHeartbeat).apply { start() }
	}

	override fun onDetach(detachEvent: DetachEvent?) {
		logger.debug("detached")
		clientHeartbeat.ui = null
		clientHeartbeatThread?.interrupt()
		clientHeartbeatThread = null
	}

	class ClientHeartbeat(var ui: UI? = null) : Runnable {

		override fun run() {

			logger.debug("running")

			// The UI is read only once. The loop ends when the UI is no longer attached, or when
			// the component's detach interrupts this thread.
			val ui = this.ui

			if (ui != null) {

				// ui.access runs the update under the session lock, which this non-request thread
				// does not otherwise hold.
				ui.access { ui.page.executeJs("bc_heartbeat_count = 0;") }

				try {
					while (ui.isAttached) {
						logger.debug("heartbeat")
						ui.access { ui.page.executeJs("bc_heartbeat_count = ++bc_heartbeat_count;") }
						Thread.sleep(clientHeartbeatPeriod)
					}
				} catch (e: InterruptedException) {
				}

				logger.debug("stopped")

			} else
				logger.error("ui is null")
		}
	}
}
