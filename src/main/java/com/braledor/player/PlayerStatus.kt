/*
 * Defines a closed set of four player statuses, so any exhaustive when over PlayerStatus must
 * handle each one.
 */
package com.braledor.player

/**
 * Status of the player. Ready carries the title of what is playing, Failed the error.
 */
sealed interface PlayerStatus {
    data object Idle : PlayerStatus
    data object Loading : PlayerStatus
    data class Ready(val title: String) : PlayerStatus
    data class Failed(val error: PlaybackError) : PlayerStatus
}
