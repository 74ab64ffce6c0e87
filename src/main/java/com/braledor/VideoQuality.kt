package com.braledor

/** One quality level, with separate video and audio stream URLs. */
data class VideoQuality(val height: Int, val videoUrl: String, val audioUrl: String)
