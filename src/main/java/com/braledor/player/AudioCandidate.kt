/*
 * Describes one audio stream by its URL, bitrate and whether it is the original track.
 */
package com.braledor.player

/**
 * An audio stream as [StreamSelector] weighs it: plain data, with no extractor or
 * player type.
 */
data class AudioCandidate(
    val url: String,
    val bitrate: Int,
    val original: Boolean,
)
