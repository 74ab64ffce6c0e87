/*
 * Lets the controller start, promote and stop the background playback service without touching
 * Android directly. Playback.ServiceHost implements it.
 */
package com.braledor.player

interface PlaybackHost {
    /** Start/continue the session so background playback survives the UI leaving. */
    fun start(fileUri: String? = null)

    /** Promote to a foreground (mediaPlayback) service for long-running background audio.
     *  Returns whether it actually entered the foreground. */
    fun startInForeground(): Boolean

    /** End the whole audio session: stop the service (and its foreground notification). */
    fun stop()
}
