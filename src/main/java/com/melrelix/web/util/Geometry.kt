package com.melrelix.web.util

import kotlin.math.sqrt

object Geometry {
    data class Point(var x: Double, var y: Double)

    data class Size(var width: Double, var height: Double)

    data class Rectangle(var x: Double, var y: Double, var width: Double, var height: Double)

    /**
     * moveStart and moveEnd move a point along the direction from start to end; a negative
     * distance moves it back. A move that would take the point onto or past the other one leaves
     * it where it was.
     */
    class Line(var start: Point, var end: Point) {
        private fun length() = sqrt((end.x - start.x) * (end.x - start.x) + (end.y - start.y) * (end.y - start.y))

        private fun moved(point: Point, distance: Double, shortens: Boolean): Point {
            val length = length()
            if (length == 0.0 || (shortens && kotlin.math.abs(distance) >= length)) {
                return point
            }
            return Point(point.x + (end.x - start.x) / length * distance, point.y + (end.y - start.y) / length * distance)
        }

        fun moveStart(distance: Double) {
            start = moved(start, distance, distance > 0)
        }

        fun moveEnd(distance: Double) {
            end = moved(end, distance, distance < 0)
        }
    }
}
