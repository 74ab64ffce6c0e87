/*
 * Returns the tap-time position unless the live session still shows the tapped video. In that case
 * it returns that session's position extrapolated to now.
 */
package com.braledor.overlay

/**
 * Where to start staging a video that was just pitched from a YouTube session.
 *
 * When the active session is the video being pitched, its reported position
 * extrapolated to [nowMs] is used, or 0 when it reported none. Otherwise
 * [positionAtTapMs] is kept.
 */
fun startPositionMs(
    tapped: DetectedVideo,
    positionAtTapMs: Long,
    current: SessionReading?,
    nowMs: Long,
): Long {
    if (current == null || current.video != tapped) return positionAtTapMs
    return current.position?.at(nowMs) ?: 0L
}
