/*
 * Shows the floating bubble while YouTube plays a video and the permissions allow it. A tap
 * resolves the last detected video to a link through a Handoff, dimming the bubble meanwhile, then
 * opens the link in the player and pauses YouTube, or shows the refusal's message. start begins
 * collecting, and stop cancels it and removes the windows.
 */
package com.braledor.overlay

import android.content.Context
import com.braledor.PlayerLauncher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Drives the [BubbleWindow] over YouTube: visible while a video is detected, and a tap opens that
 * video in the player through [launcher] before [onPause] stands YouTube down.
 */
class BubbleController(
    private val context: Context,
    private val launcher: PlayerLauncher,
    private val handoff: Handoff = Handoff(NewPipeVideoSearch()),
    private val onPause: () -> Unit,
) {
    private val scope = MainScope()
    private val window = BubbleWindow(context, ::onTap)

    // The last video detected, kept after detection goes back to null.
    private var lastSeen: DetectedVideo? = null
    private var busy = false

    fun start() {
        scope.launch(Dispatchers.Main.immediate) {
            YouTubePlaybackState.detected
                .onEach { if (it != null) lastSeen = it }
                .bubbleVisibility { OverlayPermissionChecker.check(context).canShowBubble }
                .collect { visible -> if (visible) window.show() else window.hide() }
        }
    }

    fun onScreenChanged() = window.reposition()

    fun stop() {
        scope.cancel()
        window.dispose()
    }

    private fun onTap() {
        // A tap while a resolve runs, or before any video was seen, does nothing.
        val video = lastSeen
        if (busy || video == null) return
        busy = true
        window.setBusy(true)
        scope.launch(Dispatchers.Main.immediate) {
            val result = handoff.resolve(video)
            busy = false
            window.setBusy(false)
            when (result) {
                is HandoffResult.Open -> {
                    launcher.open(context, result.url)
                    onPause()
                }
                is HandoffResult.Refused -> window.showMessage(result.message)
            }
        }
    }
}
