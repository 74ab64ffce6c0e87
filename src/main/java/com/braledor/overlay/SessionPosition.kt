/*
 * Extrapolates a reported position to a later moment by scaling elapsed time by speed.
 */
package com.braledor.overlay

/**
 * A position as YouTube reported it at a particular moment.
 */
data class SessionPosition(
    /** Position in milliseconds, as of [updatedAtMs]. Negative means "not reported". */
    val positionMs: Long,
    /** When [positionMs] was captured, or 0 if unknown. */
    val updatedAtMs: Long,
    /** Playback speed. */
    val speed: Float,
    val advancing: Boolean,
) {
    /** The position to resume from [nowMs] (same clock as [updatedAtMs]). */
    fun at(nowMs: Long): Long {
        if (positionMs < 0) return 0L
        // When the position is not advancing or has no timestamp, it is returned as reported.
        if (!advancing || updatedAtMs <= 0L) return positionMs
        // Clamped so an earlier nowMs never rewinds the position.
        val elapsed = (nowMs - updatedAtMs).coerceAtLeast(0L)
        // For example, 10000 at speed 1.5 after 2000 ms gives 13000.
        return (positionMs + (elapsed * speed).toLong()).coerceAtLeast(0L)
    }
}
