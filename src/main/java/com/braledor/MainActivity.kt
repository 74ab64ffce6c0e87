/*
 * Sets up edge-to-edge system bars and a Compose player screen backed by the Playback from
 * Playback.get, then turns incoming intents into open or openFile calls on its controller.
 * Lifecycle callbacks tell the controller when the screen is shown or hidden, and refresh the
 * overlay permission state on every resume. PlayerScreen reads that state and calls openSettings
 * to send the user to the matching settings page.
 */
package com.braledor

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.IntentCompat

import com.braledor.overlay.OverlayPermissionChecker
import com.braledor.overlay.OverlayPermissions
import com.braledor.overlay.RequiredPermission
import com.braledor.player.Incoming
import com.braledor.player.Playback
import com.braledor.player.incomingContent
import com.braledor.ui.PlayerScreen

/** Hosts the player screen and the overlay permission prompts. */
class MainActivity : ComponentActivity() {

    private lateinit var playback: Playback

    /**
     * Compose state read by PlayerScreen, so assigning it in onResume recomposes the screen; it
     * starts with both flags false until the first check.
     */
    var permissions by mutableStateOf(OverlayPermissions(false, false))
        private set

    /**
     * Registered as a field initializer because a result launcher must be registered before the
     * activity starts; the result is ignored, so a denial changes nothing here.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    // ---- Lifecycle ----------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        colorSystemBars()
        // Must be assigned before setContent, since the composition reads playback.controller and
        // playback.player and an unset lateinit would throw.
        playback = Playback.get(this)
        setContent {
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors) {
                PlayerScreen(
                    playback.controller,
                    playback.player,
                    permissions,
                    ::openSettings,
                )
            }
        }
        // Only a fresh launch acts on its intent; a recreated activity has already handled it.
        if (savedInstanceState == null) {
            openFrom(intent)
            requestNotificationPermission()
        }
    }

    private fun colorSystemBars() {
        // Infix and binds tighter than ==, so uiMode is masked first and only the night bits are
        // compared with UI_MODE_NIGHT_YES.
        val night = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        if (night) {
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.dark(Ink.toArgb()),
                navigationBarStyle = SystemBarStyle.dark(Ink.toArgb()),
            )
        } else {
            // White is the light scrim; Ink is the dark scrim used on devices that cannot draw
            // dark bar icons over white.
            enableEdgeToEdge(
                statusBarStyle = SystemBarStyle.light(Color.White.toArgb(), Ink.toArgb()),
                navigationBarStyle = SystemBarStyle.light(Color.White.toArgb(), Ink.toArgb()),
            )
        }
    }


    /**
     * Intents delivered to an already running instance go through the same path as the launch
     * intent, including the history check.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openFrom(intent)
    }

    override fun onStart() {
        super.onStart()
        // Paired with onScreenHidden in onStop, so the controller sees one shown and one hidden
        // call per visible period.
        playback.controller.onScreenShown()
    }

    override fun onResume() {
        super.onResume()
        // Rechecked on every resume because the user may have granted or revoked a permission in a
        // settings screen opened by openSettings.
        permissions = OverlayPermissionChecker.check(this)
    }

    override fun onStop() {
        super.onStop()
        // A configuration change recreates the activity; the screen is not really hidden then.
        if (!isChangingConfigurations) playback.controller.onScreenHidden()
    }

    /** Plays a link or file delivered by the intent. */
    private fun openFrom(intent: Intent) {
        // An intent relaunched from recents was already handled; never act on it twice.
        if (intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0) return

        // Shares arrive on different fields depending on the sending app.
        val incoming = incomingContent(
            intent.action,
            intent.type,
            intent.dataString,
            IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.toString(),
            intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString(),
            intent.getStringExtra("com.braledor.player.URL"),
        )
        // Null means nothing playable was recognised in the intent, and the screen is shown
        // without starting anything.
        if (incoming == null) return
        when (incoming) {
            is Incoming.Link -> playback.controller.open(incoming.url)
            is Incoming.File -> playback.controller.openFile(incoming.uri)
        }
    }

    // ---- Permissions --------------------------------------------------------------

    private fun requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; below that there is nothing
        // to request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /**
     * Public so PlayerScreen can receive it as a function reference and call it for whichever
     * permission is missing.
     */
    fun openSettings(permission: RequiredPermission) {
        try {
            startActivity(OverlayPermissionChecker.settingsIntent(this, permission))
        } catch (e: ActivityNotFoundException) {
            // No screen for this permission; fall back to the main settings list.
            startActivity(Intent(Settings.ACTION_SETTINGS))
        }
    }
}
