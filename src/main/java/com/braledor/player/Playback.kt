/*
 * Holds one lazily created playback session for the whole process: the engine, the player it
 * exposes, and the controller that drives it. ServiceHost turns the controller's start, foreground
 * and stop requests into PlaybackService intents, and every one of them first reports to the
 * shared foregroundStart gate. release closes the controller, cancels its coroutine scope and
 * clears the instance, so the next get builds a new engine and controller.
 */
package com.braledor.player

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.media3.common.Player

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

/** Process wide playback state, shared between the player UI and the service. */
class Playback private constructor(context: Context) {

    /** Lives until [release] cancels it. */
    private val scope = MainScope()

    private val engine = ExoPlaybackEngine(context)

    /**
     * Read through the engine on every access; PlaybackService builds its MediaSession on this
     * player.
     */
    val player: Player get() = engine.player

    val controller = PlayerController(
        extractor = NewPipeStreamExtractor(),
        engine = engine,
        host = ServiceHost(context),
        scope = scope,
        files = ContentLocalFiles(context),
    )

    /** Starts and stops [PlaybackService] for the controller. */
    private class ServiceHost(private val context: Context) : PlaybackHost {

        // The gate is told before the intent goes out, so it knows about the start even when
        // startService throws below.
        override fun start(fileUri: String?) {
            foregroundStart.started()
            // A file URI is passed on with a read grant so the service can open it.
            try {
                if (fileUri == null) context.startService(intent) else startReading(fileUri)
            } catch (_: IllegalStateException) {
                // The service can't be started from the background; skipped.
            }
        }

        // If the read grant on the URI is refused, the service is still started, only without the
        // file's data.
        private fun startReading(fileUri: String) {
            try {
                context.startService(
                    intent.setData(Uri.parse(fileUri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                )
            } catch (_: SecurityException) {
                context.startService(intent)
            }
        }

        // The action makes onStartCommand enter the foreground; true only means the system
        // accepted the start.
        override fun startInForeground(): Boolean {
            foregroundStart.foregroundRequested()
            return try {
                context.startForegroundService(intent.setAction(PlaybackService.ACTION_BACKGROUND_AUDIO))
                true
            } catch (_: IllegalStateException) {
                // Starting a foreground service was not allowed.
                foregroundStart.refused()
                false
            }
        }

        // The service is only stopped when the gate's requestStop agrees.
        override fun stop() {
            if (foregroundStart.requestStop()) context.stopService(intent)
        }

        // A fresh Intent on every read, so setData or setAction from one call never leaks into
        // another.
        private val intent get() = Intent(context, PlaybackService::class.java)
    }

    companion object {
        private var instance: Playback? = null

        /** Tracks foreground start requests so a stop can tell whether the service may be stopped. */
        val foregroundStart = ForegroundStartGate()

        /**
         * The application context is stored, so the singleton never holds an Activity.
         */
        fun get(context: Context): Playback =
            instance ?: Playback(context.applicationContext).also { instance = it }

        /** The live instance, without creating one. */
        val current: Playback? get() = instance

        /**
         * Ends the session: closes the controller and cancels its scope. The next [get]
         * creates a fresh instance.
         */
        fun release() {
            // The controller is closed while its scope is still active, and only then is the scope
            // cancelled.
            instance?.also {
                it.controller.close()
                it.scope.cancel()
            }
            instance = null
        }
    }
}
