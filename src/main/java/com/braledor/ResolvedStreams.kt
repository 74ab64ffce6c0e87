package com.braledor

/** The streams a link resolves to. */
data class ResolvedStreams(
    val title: String,
    val videoUrl: String?,          // null when there is only audio
    val audioUrl: String,
    val qualities: List<VideoQuality> = emptyList(),
)
