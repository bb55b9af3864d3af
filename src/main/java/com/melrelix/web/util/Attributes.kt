/*
 * Holds attribute names as compile-time constants, so callers share one spelling of each.
 */
package com.melrelix.web.util

/*
 * Common HTML attributes
 */
object Attributes {
		
	const val ARIA_LABEL = "aria-label"
	const val DISABLED = "disabled"
	/**
	 * Only this and TOGGLE carry the bc- prefix.
	 */
	const val EXPANDED = "bc-expanded"
	const val TOGGLE = "bc-toggle"
	const val FORM_ACTIVE = "form-active"
}
