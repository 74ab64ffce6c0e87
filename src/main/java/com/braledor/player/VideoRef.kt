/*
 * Carries a video id and start offset, and builds the watch URL from the id.
 */
package com.braledor.player

/** What a playback entry point needs to start a video. */
data class VideoRef(val videoId: String, val startSeconds: Int = 0) {
    val canonicalUrl: String get() = "https://www.youtube.com/watch?v=$videoId"
}
