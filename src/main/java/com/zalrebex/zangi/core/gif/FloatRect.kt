/*
 * Float rectangle whose origin and size are mutable objects; width, height, maxX and maxY are
 * computed from them on each access. Example: origin (10, 5) with size 20×8 gives maxX 30 and maxY
 * 13. FACTORY, createDefault and the companion's size each return a new zero rectangle.
 */
package com.zalrebex.zangi.core.gif

/** A rectangle of floats (origin + size), used to lay GIF tiles out in rows. */
class FloatRect(x: Float, y: Float, width: Float, height: Float) : java.io.Serializable {
    class Point(var x: Float, var y: Float) : java.io.Serializable
    class Size(var width: Float, var height: Float) : java.io.Serializable

    constructor(x: Float, y: Float, width: Int, height: Int) : this(x, y, width.toFloat(), height.toFloat())

    val origin = Point(x, y)
    val size = Size(width, height)
    val width: Float get() = size.width
    val height: Float get() = size.height
    val maxX: Float get() = origin.x + size.width
    val maxY: Float get() = origin.y + size.height

    fun interface Factory {
        fun create(): FloatRect
    }

    companion object {
        @JvmField
        val FACTORY = Factory { createDefault() }

        @JvmStatic
        fun createDefault() = FloatRect(0f, 0f, 0f, 0f)

        val size: FloatRect get() = createDefault()
    }
}
