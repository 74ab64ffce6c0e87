/*
 * Abstracts the decoders the controller drives: it loads resolved streams at a position and mode,
 * reports readiness and failure through callbacks, and exposes position and play state.
 */
package com.braledor.player

import com.braledor.ResolvedStreams

/**
 * Owns the media decoders, driven by the controller.
 */
interface PlaybackEngine {
    /** Called when playback fails. */
    fun setOnError(callback: (() -> Unit)?)

    /** Called when the loaded item is ready. */
    fun setOnReady(callback: (() -> Unit)?)

    val playWhenReady: Boolean

    /** Where the loaded item currently is. */
    val positionMs: Long

    /**
     * Loads [streams], starting at [startPositionMs]; [mode] decides whether there's video at all.
     */
    fun load(
        streams: ResolvedStreams,
        startPositionMs: Long,
        playWhenReady: Boolean,
        mode: PlaybackMode,
    )

    fun setSpeed(speed: Float)

    fun stop()

    fun release()
}
