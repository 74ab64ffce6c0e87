/*
 * The words the top controls show: button labels drawn through ButtonLabel, the link field's
 * label, and each playback mode's segment label. ModeIcon draws nothing, since the segment's
 * inverted colours already mark the selected mode.
 */
package com.braledor.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.braledor.player.PlaybackMode

@Composable
fun OpenFileLabel() = ButtonLabel("Open file")

@Composable
fun LinkLabel() = Text("YouTube link")

@Composable
fun PlayLabel() = ButtonLabel("Play")

@Composable
fun StopLabel() = ButtonLabel("Stop")

@Composable
fun PasteLabel() = ButtonLabel("Paste")

@Composable
fun ClearLabel() = ButtonLabel("Clear")

@Composable
fun ModeIcon() { }

@Composable
fun ModeLabel(mode: PlaybackMode) = ButtonLabel(
    when (mode) {
        PlaybackMode.VIDEO -> "Video"
        PlaybackMode.AUDIO -> "Audio"
    },
)
