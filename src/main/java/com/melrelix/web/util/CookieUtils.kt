package com.melrelix.web.util

import com.melrelix.core.StringUtils
import com.melrelix.messaging.CommandConnection
import com.vaadin.flow.component.UI
import com.vaadin.flow.server.Command
import com.vaadin.flow.server.VaadinService

import java.io.Serializable
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import javax.servlet.http.Cookie

/**
 * Cookie utility
 */
object CookieUtils {
	
	// Cookie expiry format, in English day and month names
	private val expiryFormatter : DateTimeFormatter = DateTimeFormatter.ofPattern("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.ENGLISH)
	
	
	/**
	 * Get a cookie by key
	 */
	fun getCookie(name: String): Cookie? {
		// Outside a Vaadin request there are no cookies to read.
		val currentRequest = VaadinService.getCurrentRequest() ?: return null
		val key = getCookieKey(name)
		return currentRequest.cookies?.firstOrNull { it.name == key }
	}
	
	
	/**
	 * Get cookie key
	 */
	private fun getCookieKey(name: String): String {
		
		// Use user specific key if user is logged in
		val ui = UI.getCurrent()
		val connection: CommandConnection? = ui.session.getAttribute(CommandConnection::class.java)
		// Once logged in, keys are per user, with characters other than letters, digits and
		// underscore replaced by '-'. For example, "theme" for user "a.b@c" becomes
		// "bc-theme-a-b-c", so values saved before login are not found after it.
		return if (connection != null) String.format("bc-%1\$s-%2\$s", name, connection.userName.replace("[^a-zA-Z_0-9]".toRegex(), "-")) else name
	}
	
	
	/**
	 * Get cookie expiry date
	 */
	private fun getCookieExpiry(): String {
		return expiryFormatter.format(ZonedDateTime.now(ZoneOffset.UTC).plusYears(1L))
	}
	
	
	/**
	 * Retrieves a selection from a cookie 
	 */
	fun getCookieValue(name: String): String? {
		
		var value: String? = null
		
		// Get cookie
		val cookie: Cookie? = getCookie(name)
		if (cookie != null) {
			// Get cookie value and decode from Base64
			val currentValue = cookie.value
			if (currentValue != null) {
				// Reading re-writes the cookie, so its one-year expiry slides forward with each
				// use.
				value = StringUtils.fromBase64(currentValue)
				// Refresh cookie to keep it alive
				setCookie(name, value)
			}
		}
		
		return value
	}
	
	
	/**
	 * Clear a cookie 
	 * 
	 * @param	name				Name of cookie to clear
	 */
	fun clearCookie(name: String) {
		// Clearing writes an empty value with the usual expiry rather than deleting the cookie.
		setCookie(name, null)
	}
	
	
	/**
	 * Create a cookie to contain a selection
	 * 
	 * @param	name				Name of cookie to set
	 * @param 	value 				Selection to be stored in a cookie
	 */
	fun setCookie(name: String, value: String?) {
		
		val ui = UI.getCurrent()
		
		if (ui != null) {
			
			// Create cookie in Javascript with the cookie value Base64 encoded
			val cookie = String.format("%s=%s; path=/; expires=%s;",
					getCookieKey(name),
					if (value != null) StringUtils.toBase64(value) else "",
					getCookieExpiry())
			
			// Set cookie Java Script command
			ui.access(object : Command, Serializable {
				override fun execute() {
					// Run under ui.access so the UI session lock is held. The cookie is set in the
					// browser, not in the current request, so getCookie only sees it on a later
					// request.
					ui.page.executeJs(String.format("document.cookie = '%s';", cookie))
				}
			})
		}
	}
}
