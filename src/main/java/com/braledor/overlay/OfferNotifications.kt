/*
 * Derives the audio offer's notification state from detection, AudioHandoff's phase and the video
 * last swiped away. A running or failed handoff carries its own video, so it shows even when
 * detection has dropped to null; a failure gives way once another video is detected.
 */
package com.braledor.overlay

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * The notification to show: Working while a handoff runs, Failed until a tap or another video
 * replaces it, Offer for a detected video, and Hidden for nothing or for the video swiped away.
 * An unchanged state is not emitted again.
 */
fun offerNotifications(
    detected: Flow<DetectedVideo?>,
    phase: Flow<OfferPhase>,
    swiped: Flow<DetectedVideo?>,
): Flow<OfferNotification> =
    combine(detected, phase, swiped) { video, current, dismissed ->
        val failed = (current as? OfferPhase.Failed)?.takeIf { video == null || video == it.video }
        val shown = failed?.video ?: video
        when {
            current is OfferPhase.Working -> OfferNotification.Working(current.video.title)
            shown == null || shown == dismissed -> OfferNotification.Hidden
            failed != null -> OfferNotification.Failed(shown.title, failed.message)
            else -> OfferNotification.Offer(shown.title)
        }
    }.distinctUntilChanged()
