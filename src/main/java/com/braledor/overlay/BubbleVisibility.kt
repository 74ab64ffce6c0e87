/*
 * Maps each detection to a visibility flag, hiding only after no video has been seen for
 * HIDE_DELAY_MS.
 */
package com.braledor.overlay

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.mapLatest

/**
 * How long to go on showing the bubble after the video disappears.
 */
internal const val HIDE_DELAY_MS = 700L

/**
 * Turns video detections into bubble visibility: hidden [HIDE_DELAY_MS] after
 * no video is detected, otherwise shown whenever [canShow] allows it. A new
 * detection within the delay cancels the pending hide.
 */
internal fun Flow<DetectedVideo?>.bubbleVisibility(canShow: () -> Boolean): Flow<Boolean> =
    mapLatest { video ->
        if (video == null) {
            // mapLatest cancels this block when the next detection arrives, so a video seen at 300
            // ms cuts the delay short and false is never emitted.
            delay(HIDE_DELAY_MS)
            false
        } else {
            // canShow is asked again on every non-null detection, so its current answer decides
            // each emission.
            canShow()
        }
    }
