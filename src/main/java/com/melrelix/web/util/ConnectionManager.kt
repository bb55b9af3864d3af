package com.melrelix.web.util

import com.melrelix.core.Configs
import com.melrelix.core.InetSocketAddress
import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.NetUtils
import com.melrelix.core.Program
import com.melrelix.messaging.CommandConnection
import com.melrelix.messaging.Connection
import com.melrelix.messaging.ConnectionException
import com.melrelix.messaging.Hazelcast
import com.melrelix.messaging.WebConnection
import com.hazelcast.client.HazelcastClient
import com.vaadin.flow.component.UI

import java.util.concurrent.atomic.AtomicBoolean

import jnr.constants.platform.Signal

/**
 * Manager of connections to the MelreLix server/s
 */
object ConnectionManager : Program.SignalHandler {
	
	private val logger = LogUtils.getLogger(ConnectionManager::class.java)
	
	private var configConnection: WebConnection? = null
	
	private val configConnecting = AtomicBoolean()
	
	private var configConnectionThread: Thread? = null
	
	/*
	 * Initialisation
	 */
	init {
		
		NetUtils.setDefaultHostName(Hazelcast.DEFAULT_HOST)
		NetUtils.setDefaultPort(Hazelcast.DEFAULT_PORT)
		
		// Register as signal handler
		Program.registerHandler(this)
	}
	
	
	/**
	 * Start the connection manager
	 */
	fun start() {
		// Initialise connection to config and start
		initConfigConnection()
	}
	
	
	/**
	 * Stop the connection manager
	 */
	fun stop() {
		
		// Disconnect connections
		CommandConnection.shutdown()
		
		// Kill config connection thread
		configConnectionThread?.interrupt()
		
		// Shutdown all connections
		HazelcastClient.shutdownAll()
	}
	
	
	/*
	 * Initialise the connection to configs on clustered system
	 * @returns true if connected
	 */
	private fun initConfigConnection(): Boolean {
		
		// Check if already connected
		if (Configs.isClustered()) {
			// Only a clustered configuration can report an existing connection. Otherwise every
			// call goes on to start a new attempt.
			if (configConnection?.isConnected == true)
				return true
		}
		
		// Check if already connecting else set state to connecting
		if (!configConnecting.compareAndSet(false, true))
			// Only one connection attempt runs at a time. A concurrent caller gets false
			// immediately rather than waiting.
			return false
		
		// Connect to cluster in a thread
		configConnectionThread = Thread {
			
			try {
				// Disconnect existing connection
				if (configConnection?.isClosing != true) {
					// A connection that is already closing is neither closed again nor cleared
					// here.
					configConnection?.close()
					configConnection = null
				}
			
				// Connect to existing MelreLix server
				try {
					Localise.logDebug(logger, "Opening config connection")
					configConnection = WebConnection(null)
					Configs.setHazelcast(configConnection?.hazelcast)
					Localise.logDebug(logger, " - connected: ${configConnection?.isConnected ?: false}")
				}
				catch (e: Exception) {
					Localise.logError(logger, e, "Could not connect to MelreLix server/s - %1\$s", e.message)
				}
			}
			// Ignore interruption
			catch (e: InterruptedException) {
			}
			
			// Unset thread and connecting state
			configConnectionThread = null
			// Cleared last, and reached even when the connection fails because exceptions are
			// caught, so a later call can start another attempt.
			configConnecting.set(false)
		}
		configConnectionThread?.start()
		
		// The connection is made asynchronously, so starting an attempt always reports not
		// connected. The caller must retry once the thread has finished.
		return false
	}
	
	
	/**
	 * Connect to server 
	 */
	fun connect(userName: String, password: String) : CommandConnection? {
		
		// Check config connection is ready
		if (initConfigConnection()) {
			// Get source address
			val address = UI.getCurrent().session.browser.address
			val clientAddress: InetSocketAddress? = try {
				// Port 0 because only the browser's host is recorded. If parsing fails, the client
				// address is null and login still proceeds.
				InetSocketAddress(address, 0)
			}
			catch (e: Exception) {
				Localise.logWarn(logger, "Could not parse %1\$s - %2\$s", address, e.message)	// Non-fatal
				null
			}
			
			// Connect to a server
			return try {
				CommandConnection(userName, password, Connection.Type.WEB, null, clientAddress)
			}
			catch (e: ConnectionException) {
				showConnectionException(e)
				null
			}
		}
		else {
			Notify.error(Intl.format("Not connected to a %1\$s server", "MelreLix"))
		}
		
		return null
	}
	
	
	/**
	 * Show connection exceptions to the user
	 */
	private fun showConnectionException(e: ConnectionException) {
		
		val message: String = when (e.reason) {
			ConnectionException.Reason.AUTHENTICATION_ERROR -> Intl.format("User name or password incorrect")
			ConnectionException.Reason.TIMEOUT_ERROR -> Intl.format("Time out confirming password")
			ConnectionException.Reason.CONNECTION_ERROR -> Intl.format("Could not connect to a %1\$s server", "MelreLix")
			ConnectionException.Reason.UNKNOWN -> Intl.format("Unexpected error - %1\$s", e.message)
			else -> Intl.format("Unexpected error - %1\$s", e.message)
		}
		
		// Notify user 
		Notify.error(message)
	}
	
	
	/**
	 * @see com.melrelix.core.Program.SignalHandler.signal
	 */
	override fun signal(sig: Int) {
		
		val signal = Signal.valueOf(sig.toLong())
		Localise.logDebug(logger, "Received signal ${signal.description()} (${signal.value()})")
		
		// Any signal delivered to this handler shuts down all connections, then the program
		// (and its servlet container) as the other programs stop: 0 for TERM, else 2.
		stop()
		Program.exit(if (signal == Signal.SIGTERM) 0 else 2)
	}
}
