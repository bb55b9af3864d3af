package com.melrelix.web.util

/**
 * A bean edited in a form: a copy to edit, and whether another bean holds the same values.
 */
interface Data<T> {
    fun clone(): T
    fun isSameAs(other: Any?): Boolean
}
