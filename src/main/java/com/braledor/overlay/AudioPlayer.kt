/*
 * The one call AudioHandoff makes on the player, a functional interface so that
 * AudioOfferController can build it from a lambda over PlayerLauncher.playAudio.
 */
package com.braledor.overlay

import com.braledor.AudioResult

/**
 * Plays a video's audio: [link] resolves the stream link on demand (null for a refused video),
 * [startPositionMs] gives where to start, and [onResult] reports the outcome.
 */
fun interface AudioPlayer {
    fun play(
        link: suspend () -> String?,
        startPositionMs: () -> Long,
        onResult: (AudioResult) -> Unit,
    )
}
