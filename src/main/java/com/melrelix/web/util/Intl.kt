/*
 * Keeps a per-session locale and time zone and formats text and times with them. init asks the
 * browser for its resolved settings and stores them in the Vaadin session once the asynchronous
 * reply arrives. getLocale and timeZone read them back and fall back to JVM defaults when there is
 * no session or nothing is stored yet.
 */
package com.melrelix.web.util

import com.melrelix.core.Localise
import com.melrelix.core.LogUtils
import com.melrelix.core.TimeUtils
import com.vaadin.flow.component.UI
import com.vaadin.flow.server.VaadinSession
import elemental.json.JsonObject
import java.util.Locale
import java.util.TimeZone

object Intl {
	private val logger = LogUtils.getLogger(Intl::class.java)
	/**
	 * Stored in the session under its own class as key, so each session holds at most one.
	 */
	private data class Instance(var locale: Locale, var timeZone: TimeZone)

	/**
	 * Asks the browser for its resolved locale and time zone. The answer arrives asynchronously,
	 * so until it does, getLocale and timeZone return the JVM defaults. Non-null arguments take
	 * precedence over the browser values.
	 */
	fun init(locale: Locale? = null, timeZone: TimeZone? = null) {
		UI.getCurrent()?.let { ui ->
			ui.page.executeJs("return Intl.DateTimeFormat().resolvedOptions()")
				.then { jsonValue ->
					val values = jsonValue as JsonObject
					// An explicit argument wins; otherwise the browser's language tag is parsed,
					// e.g. en-GB gives Locale en_GB.
					val resolvedLocale =  locale ?: Locale.forLanguageTag(values.getString("locale"))
					val resolvedTimeZone = timeZone ?: TimeUtils.getTimeZone(values.getString("timeZone")) ?:TimeZone.getDefault()
					ui.session.setAttribute(Instance::class.java, Instance(resolvedLocale, resolvedTimeZone))
				}
		}?: run {
			Localise.logWarn(logger, "Could not get UI, using default locale and timezone")
		}
	}

	fun getLocale(): Locale {
		return VaadinSession.getCurrent()?.let {
			val instance = it.getAttribute(Instance::class.java) as? Instance
			instance?.locale
		}?:Locale.getDefault()
	}

	val timeZone: TimeZone
		get() = VaadinSession.getCurrent()?.let {
			val instance = it.getAttribute(Instance::class.java) as? Instance
			instance?.timeZone
		}?:TimeZone.getDefault()

	fun format(format: String, vararg args: Any?): String {
		// Set on every call because the thread-level locale is not tied to the session.
		Localise.setThreadLocale(getLocale())
		return Localise.format(format, *args)
	}

	fun format(date: Long, timeZone: TimeZone? = null, full: Boolean = false): String {
		return TimeUtils.format(date, timeZone?: this.timeZone, full)
	}

	fun formatTime(timestamp: Long) =
		TimeUtils.formatTime(timestamp, timeZone)
}
