package com.braledor

import android.content.Context

/**
 * How the overlay module reaches the in-app player.
 *
 * A contract in the overlay layer, implemented by the app.
 */
interface PlayerLauncher {

    /** Hand a page's URL to the player. */
    fun open(context: Context, url: String)

    /**
     * Play audio from a link resolved on demand by [link], starting at the position
     * given by [startPositionMs]. [onResult] reports the outcome.
     */
    fun playAudio(
        context: Context,
        link: suspend () -> String?,
        startPositionMs: () -> Long,
        onResult: (AudioResult) -> Unit,
    )
}

/** Intent extra key for the on-swipe command. */
const val EXTRA_ON_SWIPE = "com.braledor.ON_SWIPE"
