/*
 * Pairs an edited property with its optional default, so edited values can be told apart from
 * defaults and restored.
 */
package com.melrelix.web.data

import com.melrelix.core.Property

data class PropertyBean(
  val property: Property = Property (),
  val default: Property? = null,
  val showDefaultSecret: Boolean = false) {

  val hasDefault: Boolean = default != null

  fun isEmpty (): Boolean = property.name.isNullOrEmpty () && property.value.isNullOrEmpty ()

  fun isDefault (): Boolean = default != null && property == default

  fun isNotDefault (): Boolean = default != null && property != default

  /**
   * Copies the default's type, value and secret flag into the property in place; with no default,
   * nothing changes.
   */
  fun reset (): PropertyBean {
    default?.also {
      property.type = it.type
      property.value = it.value
      property.isSecret = it.isSecret
    }
    return this
  }
}
