package com.braledor.overlay

/** What YouTube's session reports right now: its video and, if known, its position. */
data class SessionReading(val video: DetectedVideo, val position: SessionPosition?)
