/*
 * Runs one audio handoff per tap. It captures YouTube's position, marks the phase Working, and
 * then gives the player three callbacks: one resolves the stream link, one computes the start
 * position, and one reports the result. Only the result callback moves the phase out of Working,
 * pausing YouTube on success or restoring it after a failure.
 */
package com.braledor.overlay

import com.braledor.AudioResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The audio handoff tied to one specific video: resolve its audio, hand that to the
 * media player, and only then leave YouTube. YouTube is paused only once the player
 * reports it is actually playing, never just because a tap fired. Only one handoff is
 * in flight at a time, and [phase] tracks it.
 */
class AudioHandoff(
    private val resolve: suspend (DetectedVideo) -> HandoffResult,
    private val player: AudioPlayer,
    private val youTube: YouTubeControls,
    private val elapsedRealtime: () -> Long,
) {
    private val _phase = MutableStateFlow<OfferPhase>(OfferPhase.Idle)
    val phase: StateFlow<OfferPhase> = _phase.asStateFlow()

    fun tap(video: DetectedVideo) {
        // Ignore the tap while a handoff is in flight.
        if (_phase.value is OfferPhase.Working) return
        // Where the video was when the tap fired, so playback as audio continues from
        // the same moment. Unknown when YouTube has no reading for this video, and the
        // handoff starts from the top.
        val atTap =
            youTube.reading()
                ?.takeIf { it.video == video }
                ?.position
                ?.at(elapsedRealtime()) ?: 0L
        // Set before calling the player so that a second tap during resolution hits the Working
        // guard above.
        _phase.value = OfferPhase.Working(video)
        // The refusal from `resolve`, if any, supplies the failure message.
        var resolution: HandoffResult.Refused? = null
        // Becomes true once the player asks for a start position. Only after that point may
        // YouTube need resuming on failure.
        var handedOff = false

        fun finish(result: AudioResult) {
            _phase.value =
                when (result) {
                    AudioResult.PLAYING -> {
                        // Only now, once the player has actually taken over, does
                        // YouTube stand down.
                        youTube.pause()
                        OfferPhase.Idle
                    }
                    AudioResult.FAILED -> {
                        if (handedOff) youTube.resume(video)
                        // A refusal's own message wins. A failure after a successful resolve falls
                        // back to PLAY_FAILED.
                        OfferPhase.Failed(video, resolution?.message ?: PLAY_FAILED)
                    }
                    // Cancellation returns to Idle without pausing or resuming YouTube.
                    AudioResult.CANCELLED -> OfferPhase.Idle
                }
        }
        try {
            player.play(
                {
                    // Returning null here stands for a refused video, and the refusal is kept for
                    // the failure message.
                    when (val resolved = resolve(video)) {
                        is HandoffResult.Open -> resolved.url
                        is HandoffResult.Refused -> {
                            resolution = resolved
                            null
                        }
                    }
                },
                {
                    handedOff = true
                    // Reads YouTube again at this point and passes that reading alongside the
                    // tap-time position.
                    startPositionMs(video, atTap, youTube.reading(), elapsedRealtime())
                },
                ::finish,
            )
        } catch (e: RuntimeException) {
            // A throw from play is reported as FAILED, so the phase does not stay in Working.
            finish(AudioResult.FAILED)
        }
    }

    companion object {
        const val PLAY_FAILED = "Could not play this video as audio."
    }
}
