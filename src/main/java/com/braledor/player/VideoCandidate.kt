package com.braledor.player

/**
 * The shape [StreamSelector] reasons about: plain data, with no extractor or
 * player type.
 */
data class VideoCandidate(
    val url: String,
    val height: Int,
    val codec: String?,
    val muxed: Boolean,
)
