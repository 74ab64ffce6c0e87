/*
 * Holds an immutable player snapshot whose defaults describe an idle player with no link.
 */
package com.braledor.player

/**
 * Speed multipliers in ascending order, including the default 1f.
 */
val PLAYBACK_SPEEDS = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f)

data class PlayerState(
    val link: String = "",
    val status: PlayerStatus = PlayerStatus.Idle,
    val mode: PlaybackMode = PlaybackMode.VIDEO,
    val speed: Float = 1f,
    val qualities: List<Int> = emptyList(),
    // The selected quality, or null when none is chosen.
    val quality: Int? = null,
)
