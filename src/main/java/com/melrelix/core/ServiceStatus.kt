package com.melrelix.core

import java.io.Serializable

/**
 * The state of a service as the servers publish it to the cluster.
 */
data class ServiceStatus(val name: String, val connected: Boolean, val message: String?) : Serializable
