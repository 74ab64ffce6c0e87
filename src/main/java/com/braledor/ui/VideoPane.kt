/*
 * Shows the player's picture through Media3's PlayerView, which brings its own play, pause and
 * seek controls, with a row of buttons over its top edge: speed and quality menus, the fullscreen
 * toggle and the lock. While locked only the unlock button is left and the PlayerView takes no
 * taps. FullscreenWindow hides the system bars for as long as it stays composed.
 */
package com.braledor.ui

import android.app.Activity
import android.content.ContextWrapper
import android.view.View
import androidx.annotation.OptIn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import com.braledor.player.PLAYBACK_SPEEDS

/**
 * The picture fills [modifier]. Each toggle reports the state it asks for, and the caller decides
 * whether it takes effect.
 */
@OptIn(UnstableApi::class)
@Composable
fun VideoPane(
    player: Player,
    hidePicture: Boolean,
    inFullscreen: Boolean,
    onToggleFullscreen: (Boolean) -> Unit,
    isLocked: Boolean,
    onToggleLock: (Boolean) -> Unit,
    speed: Float,
    onSpeedChange: (Float) -> Unit,
    qualities: List<Int>,
    quality: Int?,
    onQualityChange: (Int?) -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        AndroidView(
            factory = { PlayerView(it).apply { setBackgroundColor(android.graphics.Color.BLACK) } },
            modifier = Modifier.fillMaxSize(),
            // The player outlives the screen, so it must not keep hold of a released view.
            onRelease = { it.player = null },
            update = { view ->
                view.player = player
                // Without its controller the view ignores taps, so a locked pane cannot be used.
                view.useController = !isLocked
                // Only the surface hides; sound and the controller go on over a black box.
                view.videoSurfaceView?.visibility =
                    if (hidePicture) View.INVISIBLE else View.VISIBLE
            },
        )
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (!isLocked) {
                Choice(speedLabel(speed), PLAYBACK_SPEEDS, ::speedLabel, onSpeedChange)
                // Local files offer no heights, so there is nothing to choose.
                if (qualities.isNotEmpty()) {
                    val options = listOf(null) + qualities
                    Choice(qualityLabel(quality), options, ::qualityLabel, onQualityChange)
                }
                // Fullscreen shows the picture, so a hidden picture offers none.
                if (!hidePicture) {
                    PaneButton(if (inFullscreen) "Exit fullscreen" else "Fullscreen") {
                        onToggleFullscreen(!inFullscreen)
                    }
                }
            }
            PaneButton(if (isLocked) "Unlock" else "Lock") { onToggleLock(!isLocked) }
        }
    }
}

/** A button showing [label] that opens a menu of [options], each named by [name]. */
@Composable
private fun <T> Choice(label: String, options: List<T>, name: (T) -> String, onPick: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        PaneButton(label) { open = true }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(name(option)) },
                    onClick = {
                        open = false
                        onPick(option)
                    },
                )
            }
        }
    }
}

@Composable
private fun PaneButton(text: String, onClick: () -> Unit) {
    FilledTonalButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 8.dp)) {
        ButtonLabel(text)
    }
}

/** 1.5f gives "1.5x" and 1f gives "1x". */
private fun speedLabel(speed: Float) = speed.toString().removeSuffix(".0") + "x"

/** Null, the automatic choice, gives "Auto"; 720 gives "720p". */
private fun qualityLabel(height: Int?) = if (height == null) "Auto" else "${height}p"

/**
 * Swiping from an edge shows the bars for a moment; leaving the composition shows them for good.
 */
@Composable
fun FullscreenWindow() {
    val view = LocalView.current
    DisposableEffect(view) {
        val activity = generateSequence(view.context) { (it as? ContextWrapper)?.baseContext }
            .filterIsInstance<Activity>()
            .first()
        val bars = WindowCompat.getInsetsController(activity.window, view)
        bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        bars.hide(WindowInsetsCompat.Type.systemBars())
        onDispose { bars.show(WindowInsetsCompat.Type.systemBars()) }
    }
}
