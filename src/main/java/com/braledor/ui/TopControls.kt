/*
 * Stateless Compose controls for the top of the player screen: a title row with an open-file
 * button, a link field with four action buttons, and a segmented picker for the playback mode. All
 * state is hoisted, so callers pass in the current link, whether Stop is allowed and the selected
 * mode, and they receive every change through callbacks. Nothing here keeps values between
 * recompositions. canStop turns a player status into the Boolean flag that LinkInput takes.
 */
package com.braledor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.braledor.player.PlaybackMode
import com.braledor.player.PlayerStatus

/**
 * True only while the player is Loading or in any Ready status, so every other status leaves the
 * Stop button disabled.
 */
fun canStop(status: PlayerStatus): Boolean {
    return status == PlayerStatus.Loading || status is PlayerStatus.Ready
}

@Composable
fun Header(
    onOpenFile: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title all the width the button doesn't use, which pushes the button
        // to the right edge.
        Text(
            text = "BraleDor",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
        )
        FilledTonalButton(onClick = onOpenFile) {
            OpenFileLabel()
        }
    }
}

/**
 * The field always shows link exactly as passed in, and each edit goes to onLinkChange, so the
 * text only changes once the caller supplies the new value.
 */
@Composable
fun LinkInput(
    link: String,
    canStop: Boolean,
    onLinkChange: (String) -> Unit,
    onPlay: () -> Unit,
    onStop: () -> Unit,
    onPaste: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        OutlinedTextField(
            value = link,
            onValueChange = onLinkChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { LinkLabel() },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = colors.onSurface,
                focusedLabelColor = colors.onSurface,
                cursorColor = colors.onSurface,
            ),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // All four buttons share this modifier, so equal weights split the row into four equal
            // widths and the fixed height keeps them the same size whatever their label.
            val buttonModifier = Modifier
                .weight(1f)
                .height(48.dp)

            // Slim side padding leaves more room for labels inside quarter-width buttons.
            val buttonPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)

            // Play stays disabled for an empty or whitespace-only link such as "  ".
            Button(
                onClick = onPlay,
                modifier = buttonModifier,
                enabled = link.isNotBlank(),
                contentPadding = buttonPadding
            ) { PlayLabel() }

            FilledTonalButton(
                onClick = onStop,
                modifier = buttonModifier,
                enabled = canStop,
                contentPadding = buttonPadding
            ) { StopLabel() }

            FilledTonalButton(
                onClick = onPaste,
                modifier = buttonModifier,
                contentPadding = buttonPadding
            ) { PasteLabel() }

            // Clear sends an empty string through the same onLinkChange callback, so once the
            // caller applies it, Play becomes disabled too.
            FilledTonalButton(
                onClick = { onLinkChange("") },
                modifier = buttonModifier,
                contentPadding = buttonPadding
            ) { ClearLabel() }
        }
    }
}

/**
 * One unwrapped line keeps narrow buttons from growing taller when a label is too long.
 */
@Composable
fun ButtonLabel(text: String) {
    Text(text = text, softWrap = false, maxLines = 1)
}

/**
 * The active segment inverts the colors, using an onSurface fill with surface content, while
 * inactive segments use the plain surface.
 */
@Composable
fun ModeSwitch(
    selected: PlaybackMode,
    onSelect: (PlaybackMode) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
        // Builds one segment per PlaybackMode in declaration order. itemShape rounds only the
        // outer ends: with two modes, index 0 is rounded on the left and index 1 on the right.
        PlaybackMode.entries.forEachIndexed { index, mode ->
            SegmentedButton(
                selected = selected == mode,
                onClick = { onSelect(mode) },
                shape = SegmentedButtonDefaults.itemShape(index = index, count = PlaybackMode.entries.size),
                colors = SegmentedButtonDefaults.colors(
                    activeContainerColor = colors.onSurface,
                    activeContentColor = colors.surface,
                    activeBorderColor = colors.onSurface,
                    inactiveContainerColor = colors.surface,
                    inactiveContentColor = colors.onSurface,
                    inactiveBorderColor = colors.onSurface,
                ),
                icon = { ModeIcon() }
            ) {
                ModeLabel(mode)
            }
        }
    }
}
