/*
 * Plays resolved streams on an ExoPlayer. A video stream apart from the audio is merged with it
 * into one source; otherwise the audio URL plays alone, which also covers muxed streams and local
 * files. Readiness and player errors go to the callbacks the controller sets.
 */
package com.braledor.player

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MergingMediaSource

import com.braledor.ResolvedStreams

/** The [PlaybackEngine] on Media3's ExoPlayer. */
@OptIn(UnstableApi::class)
class ExoPlaybackEngine(context: Context) : PlaybackEngine {

    /** Builds progressive sources for http(s) and content URIs alike. */
    private val sources = DefaultMediaSourceFactory(context)

    private var ready: (() -> Unit)? = null

    private var failed: (() -> Unit)? = null

    /** Shared with the MediaSession and the video pane; it holds audio focus itself. */
    val player: ExoPlayer = ExoPlayer.Builder(context)
        .setAudioAttributes(AudioAttributes.DEFAULT, true)
        .build()
        .apply {
            addListener(object : Player.Listener {
                // Also after each seek or rebuffer; the controller only answers a pending audio
                // start.
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_READY) ready?.invoke()
                }

                override fun onPlayerError(error: androidx.media3.common.PlaybackException) {
                    failed?.invoke()
                }
            })
        }

    override val playWhenReady: Boolean get() = player.playWhenReady

    override val positionMs: Long get() = player.currentPosition

    override fun setOnError(callback: (() -> Unit)?) {
        failed = callback
    }

    override fun setOnReady(callback: (() -> Unit)?) {
        ready = callback
    }

    override fun load(
        streams: ResolvedStreams,
        startPositionMs: Long,
        playWhenReady: Boolean,
        mode: PlaybackMode,
    ) {
        val audio = source(streams.audioUrl, streams.title)
        // The video, when there is one apart from the audio, plays merged with it.
        val merged = streams.separateVideoUrl(mode)?.let { MergingMediaSource(source(it, streams.title), audio) }
        player.setMediaSource(merged ?: audio, startPositionMs)
        player.playWhenReady = playWhenReady
        player.prepare()
    }

    // The title reaches the player's metadata, and through the MediaSession its notification.
    private fun source(url: String, title: String) = sources.createMediaSource(
        MediaItem.Builder().setUri(url)
            .setMediaMetadata(MediaMetadata.Builder().setTitle(title).build()).build(),
    )

    override fun setSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    override fun stop() {
        player.stop()
        player.clearMediaItems()
    }

    override fun release() {
        player.release()
    }
}
