/*
 * Holds the detected video as a StateFlow. The listener service writes it through `update` and
 * `clear`, and anything else can only read it.
 */
package com.braledor.overlay

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Latest detected YouTube video; null when YouTube is not playing. */
object YouTubePlaybackState {

    private val _detected = MutableStateFlow<DetectedVideo?>(null)
    val detected: StateFlow<DetectedVideo?> = _detected

    internal fun update(sessions: List<SessionSnapshot>) {
        // Each update re-runs detection on the whole list, so null replaces the previous video
        // when YouTube stops playing.
        _detected.value = YouTubePlaybackDetector.detect(sessions)
    }

    internal fun clear() {
        _detected.value = null
    }
}
