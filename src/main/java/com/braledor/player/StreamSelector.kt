/*
 * Chooses, from candidate video and audio streams, what the player gets by default, plus a list of
 * per-height qualities. select drops non-HTTPS streams and picks the best audio track. It then
 * finds the best video-only and muxed streams through best, which caps the height and breaks ties
 * with codecRank after decodable has set AV1 aside. The same filtered lists then feed qualities,
 * so the default and the quality list only ever see HTTPS streams.
 */
package com.braledor.player

import com.braledor.ResolvedStreams
import com.braledor.VideoQuality

/**
 * Pure policy: which resolved streams to hand the player.
 */
object StreamSelector {

    /**
     * The highest height picked by default (720p). Taller streams are only offered
     * through [PICKABLE_HEIGHTS].
     */
    private const val MAX_HEIGHT = 720

    /**
     * The resolutions offered as qualities, highest first.
     */
    private val PICKABLE_HEIGHTS = listOf(1080, MAX_HEIGHT, 480, 360)

    fun select(candidates: StreamCandidates): ResolvedStreams {
        // Live content is rejected before any stream is examined.
        if (candidates.live) throw PlaybackException(PlaybackError.LIVE)

        val video = candidates.video.filter { isHttps(it.url) }
        val audio = candidates.audio.filter { isHttps(it.url) }

        // Prefer the original track; fall back to whatever audio exists at all.
        val originals = audio.filter { it.original }
        // ifEmpty uses non-original tracks only when no track is marked original, and maxByOrNull
        // yields null when no audio survived the HTTPS filter.
        val bestAudio = originals.ifEmpty { audio }.maxByOrNull { it.bitrate }

        val videoOnly = best(video.filter { !it.muxed })
        val muxed = best(video.filter { it.muxed })

        // Example: video-only 720 with muxed 360 gives the 720 adaptive pair, while video-only 480
        // with muxed 720 gives the muxed stream, which carries its own audio, so its URL fills
        // both slots. With no video at all, audio plays alone.
        val auto = when {
            // Prefer the adaptive pair when it is at least as sharp as the muxed
            // fallback.
            bestAudio != null && videoOnly != null &&
                videoOnly.height >= (muxed?.height ?: 0) ->
                ResolvedStreams(candidates.title, videoOnly.url, bestAudio.url)
            muxed != null -> ResolvedStreams(candidates.title, muxed.url, muxed.url)
            bestAudio != null -> ResolvedStreams(candidates.title, null, bestAudio.url)
            else -> throw PlaybackException(PlaybackError.UNAVAILABLE)
        }

        // For each pickable height, the best decodable stream at that height,
        // preferring an adaptive pair.
        return auto.copy(qualities = qualities(video, bestAudio))
    }

    /**
     * Heights with no usable stream are dropped by mapNotNull, so the list may be empty or shorter
     * than PICKABLE_HEIGHTS.
     */
    private fun qualities(video: List<VideoCandidate>, audio: AudioCandidate?): List<VideoQuality> =
        PICKABLE_HEIGHTS.mapNotNull { height ->
            val atHeight = decodable(video).filter { it.height == height }
            // atHeight holds only streams of that exact height, so capping at that height keeps
            // best from returning any other height.
            val videoOnly = best(atHeight.filterNot { it.muxed }, height)
            val muxed = best(atHeight.filter { it.muxed }, height)
            when {
                videoOnly != null && audio != null ->
                    VideoQuality(height, videoOnly.url, audio.url)
                muxed != null -> VideoQuality(height, muxed.url, muxed.url)
                else -> null
            }
        }

    /**
     * Returns the tallest decodable stream within cap, using codec rank to break ties at equal
     * heights. If every stream exceeds cap, it returns the smallest one instead, so only 1080 and
     * 1440 with cap 720 gives 1080. An empty list gives null.
     */
    private fun best(streams: List<VideoCandidate>, cap: Int = MAX_HEIGHT): VideoCandidate? {
        val playable = decodable(streams)
        return playable
            .filter { it.height <= cap }
            .maxWithOrNull(compareBy<VideoCandidate> { it.height }.thenBy { codecRank(it.codec) })
            ?: playable.minByOrNull { it.height }
    }

    /**
     * Drops streams whose codec ranks 0 (AV1) when any other codec is offered.
     * Falls back to every stream when only AV1 is offered, so a video never has
     * nothing to play.
     */
    private fun decodable(streams: List<VideoCandidate>): List<VideoCandidate> {
        val ranked = streams.filter { codecRank(it.codec) > 0 }
        return ranked.ifEmpty { streams }
    }

    /**
     * Ranks a video codec: h264 first, VP8/VP9 second, unknown or missing codecs
     * next, AV1 last. Among streams of equal height the higher rank wins, so AV1 is
     * only chosen when it is the only option.
     */
    internal fun codecRank(codec: String?): Int = when {
        codec == null -> 1
        codec.startsWith("avc") -> 3 // h264
        codec.startsWith("vp") -> 2  // VP9 / VP8
        codec.startsWith("av01") -> 0 // AV1
        else -> 1  // anything else — treat as middling
    }

    private fun isHttps(url: String) = url.startsWith("https://", ignoreCase = true)
}

/**
 * The quality height of a stream: the leading digits of its label before the first
 * 'p' (e.g. "1440p60" gives 1440); otherwise the shorter side of the frame when both
 * sides are known, else the height.
 */
fun qualityOf(label: String?, width: Int, height: Int): Int =
    label?.substringBefore('p')?.toIntOrNull()
        ?: if (width > 0 && height > 0) minOf(width, height) else height
