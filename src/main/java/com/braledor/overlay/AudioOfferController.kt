/*
 * Wires a tap on the offer notification to an AudioHandoff for the last detected video. It also
 * redraws the notification from detection, handoff phase and swipe state. start arms the tap and
 * the collectors, and stop disarms them and hides the offer.
 */
package com.braledor.overlay

import android.content.Context
import android.os.SystemClock
import com.braledor.PlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Starts and stops the watch-to-audio offer for the lifetime of the overlay. Starting
 * it arms the [PlayAudioReceiver] tap, keeps track of the detected video, and keeps the
 * offer notification in step with detection, the handoff phase and swipes.
 */
class AudioOfferController(
    context: Context,
    launcher: PlayerLauncher,
    youTube: YouTubeControls,
    handoff: Handoff = Handoff(NewPipeVideoSearch()),
) {
    /**
     * Main-thread scope that owns both collectors. stop cancels it, so later launches in it do not
     * run.
     */
    private val scope = MainScope()
    private val notification = AudioOfferNotification(context)
    private val audio =
        AudioHandoff(
            handoff::resolve,
            AudioPlayer { link, position, onResult ->
                launcher.playAudio(context, link, position, onResult)
            },
            youTube,
            SystemClock::elapsedRealtime,
        )
    private val swiped = MutableStateFlow<DetectedVideo?>(null)

    // The last video detected, kept after detection goes back to null.
    private var lastSeen: DetectedVideo? = null

    fun start() {
        PlayAudioReceiver.setOnTap {
            // Uses lastSeen rather than current detection, so a tap still works after detection
            // drops to null. If nothing was ever seen, the tap does nothing.
            lastSeen?.let(audio::tap)
        }
        scope.launch(Dispatchers.Main.immediate) {
            YouTubePlaybackState.detected.collect { detected ->
                if (detected != null) lastSeen = detected
            }
        }
        scope.launch(Dispatchers.Main.immediate) {
            offerNotifications(YouTubePlaybackState.detected, audio.phase, swiped)
                .collect(notification::show)
        }
    }

    /** The notification was swiped away: stand down for the current video. */
    fun onSwiped() {
        // Records which video was dismissed and feeds it to offerNotifications.
        swiped.value = lastSeen
    }

    fun stop() {
        // The tap is disarmed and the collectors cancelled before the final Hidden, so no late
        // emission redraws the offer.
        PlayAudioReceiver.setOnTap(null)
        scope.cancel()
        notification.show(OfferNotification.Hidden)
    }
}
