package com.braledor.overlay

/** A video detected on screen. */
data class DetectedVideo(
    val title: String?,
    val channel: String?,
)
