/*
 * Chooses the stream URLs to load for a playback mode: a rendition picked by its height, and
 * whether video needs a source apart from audio.
 */
package com.braledor.player

import com.braledor.ResolvedStreams

/** Whether the loaded item plays with video or as audio only. */
enum class PlaybackMode {
    /** A video and its audio. */
    VIDEO,

    /** Audio only. */
    AUDIO,
}

/**
 * [this] at [quality], or unchanged when it is audio only or has no such rendition.
 */
fun ResolvedStreams.at(quality: Int?, mode: PlaybackMode): ResolvedStreams {
    if (mode == PlaybackMode.AUDIO) return this

    // With quality 720 and renditions of heights 360 and 720, the 720 one is taken. A null quality
    // never matches, so the streams stay as they are.
    val rendition = qualities.firstOrNull { quality != null && it.height == quality }
    if (rendition == null) return this

    // Only the two URLs are replaced; every other field is copied over unchanged.
    return copy(videoUrl = rendition.videoUrl, audioUrl = rendition.audioUrl)
}

/**
 * The video stream to load separately, null in audio mode or when the video stream is
 * missing or the same as the audio stream.
 */
fun ResolvedStreams.separateVideoUrl(mode: PlaybackMode): String? =
    videoUrl?.takeIf { mode == PlaybackMode.VIDEO && it != audioUrl }
