package com.braledor.overlay

/**
 * The parts of one media session we keep, as plain data.
 */
data class SessionSnapshot(
    val packageName: String,
    val playback: SessionPlayback,
    val title: CharSequence? = null,
    val artist: CharSequence? = null,
)
