/*
 * Extension readers on Gson JsonObject that return a default rather than throw for a missing or
 * malformed member, plus builders for Geometry values.
 */
package com.melrelix.web.util

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.roundToInt

fun JsonObject.getDouble(memberName: String, defaultValue: Double = 0.0, decimals: Int? = null): Double {
	// A missing member, or one that cannot convert to a double, yields defaultValue.
	var value = try {
		this[memberName].asDouble
	}
	catch(ex: Exception) { defaultValue }
	decimals?.let {
		// 0 rounds to a whole number; a positive count truncates toward negative infinity, e.g.
		// 2.789 with 2 gives 2.78 and -2.781 gives -2.79; a negative count leaves the value
		// unchanged.
		value = when {
			(it == 0) -> value.roundToInt().toDouble()
			(it > 0) -> BigDecimal.valueOf(value).setScale(it, RoundingMode.FLOOR).toDouble()
			else -> value
		}
	}
	return value
}

fun JsonObject.getString(memberName: String) =
	try {
		val value = this[memberName].asString.trim()
		// strip enclosing quotes
		 value.removePrefix("\"").removeSuffix("\"")
	}
	catch(ex: Exception) { "" }

fun JsonObject.addProperties(source: JsonObject, vararg names: String) {
	for (name in names) {
		// Names absent from source are skipped; a present one replaces any member of the same name
		// here.
		source[name]?.let {
			add(name, it)
		}
	}
}

fun JsonObject.getPoint(decimals: Int? = null) =
	Geometry.Point(getDouble("x", 0.0, decimals), getDouble("y", 0.0, decimals))

fun JsonObject.getSize(decimals: Int? = null) =
	Geometry.Size(getDouble("width", 0.0, decimals), getDouble("height",0.0,decimals))

fun JsonObject.getRectangle(decimals:Int? = null) =
	 Geometry.Rectangle(getDouble("x", 0.0, decimals), getDouble("y", 0.0, decimals),
		 getDouble("width", 0.0, decimals), getDouble("height", 0.0,decimals))
