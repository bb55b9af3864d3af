/*
 * Holds theme variant names as string constants, covering header and select styles plus five
 * spacing sizes.
 */
package com.melrelix.web.util

object Themes {

    const val HEADER = "bc-header"

    const val SELECT = "bc-select"

    const val SPACING_XS = "spacing-xs"

    const val SPACING_S = "spacing-s"

    const val SPACING = "spacing"

    const val SPACING_L = "spacing-l"

    const val SPACING_XL = "spacing-xl"
}
