/*
 * Renders the player from the controller's state flow and passes user actions back to the
 * controller. Two saveable flags, one for the fullscreen request and one for the lock request,
 * only take effect while the current status allows them, and effects clear each flag once its
 * condition lapses. Two back-key handlers are layered on top. The lock handler consumes the key,
 * and the fullscreen handler leaves fullscreen. The layout switches between a padded, scrolling
 * column that holds the header, link input, mode switch and permission list, and a black,
 * full-size column that shows only the status content.
 */
package com.braledor.ui

import android.content.ActivityNotFoundException
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.media3.common.Player
import com.braledor.overlay.OverlayPermissions
import com.braledor.overlay.RequiredPermission
import com.braledor.player.PlaybackMode
import com.braledor.player.PlayerController
import com.braledor.player.PlayerStatus

// The single screen of the app. Live state comes from [PlayerController];
// this composable just renders state and forwards intents.
@Composable
fun PlayerScreen(
    controller: PlayerController,
    player: Player,
    permissions: OverlayPermissions,
    onGrant: (RequiredPermission) -> Unit,
) {
    // collectAsState recomposes on each new state value, and every branch below reads this one
    // snapshot, so status, mode and link stay consistent within a frame.
    val state by controller.state.collectAsState()
    val clipboard = LocalClipboardManager.current
    val context = LocalContext.current

    // Pick a local file via the Storage Access Framework dialog and forward
    // the picked URI string.
    val pickFile = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) controller.openFile(uri.toString())
    }

    val scroll = rememberScrollState()

    // Fullscreen is offered only while the current status and mode allow it.
    var fullscreenRequested by rememberSaveable { mutableStateOf(false) }
    val available = canFullscreen(state.status, state.mode)
    // Gating on available makes fullscreen drop in the same composition where availability turns
    // false, before the effect below has cleared the stored flag.
    val inFullscreen = fullscreenRequested && available

    // Keyed on available, so it runs again whenever availability flips. Clearing the request means
    // that when availability returns, fullscreen does not come back until the user asks again,
    // even after a configuration change restores the saved flag.
    LaunchedEffect(available) {
        if (!available) fullscreenRequested = false
    }

    // Back exits fullscreen first rather than leaving the player.
    BackHandler(enabled = inFullscreen) { fullscreenRequested = false }

    // FullscreenWindow is composed only while fullscreen is in effect, so it leaves composition as
    // soon as the request or its availability ends.
    if (inFullscreen) FullscreenWindow()

    // The lock is off until asked and is offered only while Ready.
    var lockRequested by rememberSaveable { mutableStateOf(false) }
    val isReady = state.status is PlayerStatus.Ready
    // If the lock is requested and the status then leaves Ready, isLocked becomes false at once,
    // and the effect below also resets the saved request.
    val isLocked = lockRequested && isReady

    LaunchedEffect(isReady) {
        if (!isReady) lockRequested = false
    }

    // Block the back key while locked.
    BackHandler(enabled = isLocked) { /* swallow */ }

    // Both back handlers are registered on the first composition, the lock handler after the
    // fullscreen one. While both are enabled, the lock handler gets the back key first and
    // swallows it, so the user stays in fullscreen.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = if (inFullscreen) Color.Black else MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = (
                if (inFullscreen) {
                    Modifier
                        .fillMaxSize()
                        .displayCutoutPadding()
                } else {
                    // Only the windowed layout scrolls, which gives its children unbounded height.
                    // That is why the video there sizes itself from its width.
                    Modifier
                        .safeDrawingPadding()
                        .verticalScroll(scroll)
                        .padding(16.dp)
                }
                ),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            if (!inFullscreen) {
                Header(
                    onOpenFile = {
                        try {
                            // OpenDocument takes a list of MIME types. launch throws
                            // ActivityNotFoundException when no activity can handle the request,
                            // and the toast shows instead of letting the app crash. A cancelled
                            // pick gives a null URI, which the callback above ignores.
                            pickFile.launch(arrayOf("video/*", "audio/*"))
                        } catch (e: ActivityNotFoundException) {
                            Toast.makeText(
                                context,
                                "This phone has no file picker.",
                                Toast.LENGTH_LONG,
                            ).show()
                        }
                    },
                )

                // Paste trims surrounding whitespace before forwarding the text. An empty
                // clipboard returns null and leaves the link unchanged.
                LinkInput(
                    link = state.link,
                    canStop = canStop(state.status),
                    onLinkChange = controller::onLinkChange,
                    onPlay = controller::play,
                    onStop = controller::stop,
                    onPaste = {
                        clipboard.getText()?.let { controller.onLinkChange(it.text.trim()) }
                    },
                )

                ModeSwitch(selected = state.mode, onSelect = controller::setMode)
            }

            // Binding the status to a local lets the Failed and Ready branches smart-cast it and
            // read error and title.
            when (val playerStatus = state.status) {
                PlayerStatus.Idle -> { /* nothing loaded yet */ }

                PlayerStatus.Loading -> CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                is PlayerStatus.Failed -> Text(
                    text = message(playerStatus.error),
                    color = MaterialTheme.colorScheme.error,
                )

                is PlayerStatus.Ready -> {
                    // In audio-only, hide the picture.
                    VideoPane(
                        player = player,
                        hidePicture = state.mode == PlaybackMode.AUDIO,
                        inFullscreen = inFullscreen,
                        onToggleFullscreen = { fullscreenRequested = it },
                        isLocked = isLocked,
                        onToggleLock = { lockRequested = it },
                        speed = state.speed,
                        onSpeedChange = controller::setSpeed,
                        qualities = state.qualities,
                        quality = state.quality,
                        onQualityChange = controller::setQuality,
                        modifier = (
                            if (inFullscreen) {
                                // The fullscreen column does not scroll, so fillMaxSize gets a
                                // bounded height here.
                                Modifier.fillMaxSize()
                            } else {
                                // Hold a 16:9 box for the video.
                                Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(16f / 9f)
                            }
                            ),
                    )
                    // The title is hidden in fullscreen so that only the video fills the black
                    // surface.
                    if (!inFullscreen) {
                        Text(
                            text = playerStatus.title,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    }
                }
            }

            // The permission list is drawn last, below whatever the status branch rendered.
            if (!inFullscreen) {
                PermissionList(permissions = permissions, onGrant = onGrant)
            }
        }
    }
}
