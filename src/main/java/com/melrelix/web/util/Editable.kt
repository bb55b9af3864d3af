/*
 * Declares a readable and settable editable flag for implementing types.
 */
package com.melrelix.web.util

interface Editable {
    fun isEditable(): Boolean
    fun setEditable(editable: Boolean)
}
