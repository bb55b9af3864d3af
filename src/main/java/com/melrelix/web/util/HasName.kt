/*
 * Exposes an optional Name; createName by default only prints a reminder to stderr.
 */
package com.melrelix.web.util

import com.melrelix.core.Name

interface HasName {

	fun createName(name: Name) {
		System.err.println("implement ${javaClass.name}.createName($name)")
	}

	val name: Name?
}
