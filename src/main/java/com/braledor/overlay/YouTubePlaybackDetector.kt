/*
 * Picks the video YouTube is playing from plain session snapshots. It uses no Android types, so
 * `YouTubeListenerService` and `YouTubePlaybackState` can share it.
 */
package com.braledor.overlay

/**
 * Pure detection from [YouTubeListenerService]'s active-session list, with no Android
 * framework types.
 */
object YouTubePlaybackDetector {

    const val YOUTUBE_PACKAGE = "com.google.android.youtube"

    /**
     * The video YouTube is actively playing, or null for any other state or package.
     * Blank title or artist become null.
     */
    fun detect(sessions: List<SessionSnapshot>): DetectedVideo? {
        // The first playing YouTube snapshot in list order wins.
        val active = sessions.firstOrNull {
            it.packageName == YOUTUBE_PACKAGE && it.playback == SessionPlayback.PLAYING
        } ?: return null
        // Example: a title of "  " trims to empty and becomes null.
        return DetectedVideo(
            active.title?.toString()?.trim()?.ifEmpty { null },
            active.artist?.toString()?.trim()?.ifEmpty { null },
        )
    }
}
