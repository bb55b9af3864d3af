/*
 * Name and optional value pair made serializable by kotlinx.serialization.
 */
package com.melrelix.web.data

import kotlinx.serialization.Serializable

@Serializable
data class PanelBean(
    val name: String,
    val value: String? = null
)
