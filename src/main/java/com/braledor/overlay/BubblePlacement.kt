/*
 * The bubble's placement maths in plain numbers: when a finger movement becomes a drag, which side
 * edge a released bubble snaps to and at what relative height, and where a stored position lies in
 * pixels for the current screen size.
 */
package com.braledor.overlay

import android.graphics.Point
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * Where the bubble rests: the side edge, and its top as a fraction (0..1) of the height left free
 * by the bubble, so it keeps its place when the screen size changes.
 */
data class BubblePosition(val onRight: Boolean, val yFraction: Float)

/** Drag detection, edge snapping and pixel placement for [BubbleWindow]. */
object BubblePlacement {
    /** The right edge, a third of the way down. */
    val DEFAULT = BubblePosition(onRight = true, yFraction = 1f / 3)

    /** True once the finger has moved further than [slop] from where it went down. */
    fun isDrag(dx: Float, dy: Float, slop: Int): Boolean = hypot(dx, dy) > slop

    /** Snaps a bubble of [size] at [x], [y] to the side edge nearer its centre. */
    fun snap(x: Int, y: Int, width: Int, height: Int, size: Int): BubblePosition {
        val free = height - size
        return BubblePosition(
            onRight = 2 * x + size > width,
            yFraction = if (free > 0) (y.toFloat() / free).coerceIn(0f, 1f) else 0f,
        )
    }

    /** Window coordinates for [position] that keep the whole bubble on screen. */
    fun toPixels(position: BubblePosition, width: Int, height: Int, size: Int): Point {
        val free = maxOf(height - size, 0)
        return Point(
            if (position.onRight) width - size else 0,
            (position.yFraction * free).roundToInt().coerceIn(0, free),
        )
    }
}
