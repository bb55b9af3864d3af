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
					val locale1 =  locale ?: Locale.forLanguageTag(values.getString("locale"))
					// If TimeUtils yields no zone for the browser's name, the server default is
					// used.
					val timeZone1 = timeZone ?: TimeUtils.getTimeZone(values.getString("timeZone")) ?:TimeZone.getDefault()
					val instance = Instance(locale1, timeZone1)
					// Stored per session, keyed by the Instance class.
					ui.session.setAttribute(Instance::class.java, instance)
				}
		}?: run {
			Localise.logWarn(logger, "Could not get UI, using default locale and timezone")
		}
	}

	fun getLocale(): Locale {
		return VaadinSession.getCurrent()?.let {
			val instance = it.getAttribute(Instance::class.java) as? Instance
			instance?.let { instance1 -> instance1.locale }
		}?:Locale.getDefault()
	}

	val timeZone: TimeZone
		get() = VaadinSession.getCurrent()?.let {
			val instance = it.getAttribute(Instance::class.java) as? Instance
			instance?.let { instance1 -> instance1.timeZone }
		}?:TimeZone.getDefault()

	fun format(format: String, vararg args: Any?): String {
		// Set on every call because one thread may serve different sessions.
		Localise.setThreadLocale(getLocale())
		return Localise.format(format, *args)
	}

	fun format(date: Long, timeZone: TimeZone? = null, full: Boolean = false): String {
		val timeZone1 = timeZone?: this.timeZone
		return TimeUtils.format(date, timeZone1, full)
	}

	fun formatTime(timestamp: Long) =
		TimeUtils.formatTime(timestamp, timeZone)
}
