package com.braledor.overlay

/**
 * What the overlay needs from the live YouTube session: pause it, read where
 * playback is, and hand the pitched video back to it.
 */
interface YouTubeControls {
    /** Pause every live YouTube session. */
    fun pause()

    /** The live YouTube session and its current position, or null when there is none. */
    fun reading(): SessionReading?

    /** Reopen [video]. */
    fun resume(video: DetectedVideo)
}
