package com.braledor.overlay

/** The bubble's offer state as one value; each phase carries the video it belongs to. */
sealed interface OfferPhase {
    data object Idle : OfferPhase

    /** A resolve for [video] is in progress. */
    data class Working(val video: DetectedVideo) : OfferPhase

    /** [video] failed to open, with the reason in [message]. */
    data class Failed(val video: DetectedVideo, val message: String) : OfferPhase
}
