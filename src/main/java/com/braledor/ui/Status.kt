/*
 * Turns player state into what the screen says and offers: one plain sentence for each
 * PlaybackError, and whether fullscreen is available.
 */
package com.braledor.ui

import com.braledor.player.PlaybackError
import com.braledor.player.PlaybackMode
import com.braledor.player.PlayerStatus

/**
 * Exhaustive over PlaybackError, so a new error fails to compile until it has a sentence here.
 */
fun message(error: PlaybackError): String = when (error) {
    PlaybackError.INVALID_LINK -> "That is not a YouTube video link."
    PlaybackError.AGE_RESTRICTED -> "This video is age-restricted."
    PlaybackError.PRIVATE -> "This video is private."
    PlaybackError.GEO_BLOCKED -> "This video is not available in your country."
    PlaybackError.PAID -> "This video needs a paid membership."
    PlaybackError.UNAVAILABLE -> "This video is not available."
    PlaybackError.LIVE -> "Live streams cannot be played."
    PlaybackError.BLOCKED -> "YouTube refused the request. Try again later."
    PlaybackError.NETWORK -> "No connection. Check your internet and try again."
    PlaybackError.TIMEOUT -> "The connection timed out. Try again."
    PlaybackError.EXTRACTION -> "Could not read this video's streams."
    PlaybackError.PLAYBACK -> "The video could not be played."
    PlaybackError.FILE_UNAVAILABLE -> "The file could not be opened."
    PlaybackError.FILE_UNSUPPORTED -> "This file's format is not supported."
}

/** True only while something is Ready and plays as video. */
fun canFullscreen(status: PlayerStatus, mode: PlaybackMode): Boolean {
    return status is PlayerStatus.Ready && mode == PlaybackMode.VIDEO
}
