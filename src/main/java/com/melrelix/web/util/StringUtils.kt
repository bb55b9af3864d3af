/*
 * Changes the first character to title case; an empty string is returned unchanged.
 */
package com.melrelix.web.util

fun String.capitalized(): String = if (isNotEmpty()) {
    this.replaceFirstChar { it.titlecase() }
} else this
